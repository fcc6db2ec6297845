/*
 * Tests CMain's two-step lookup on xlsx fixtures built in a temporary folder: getData loads the
 * chosen columns of a data sheet into a map, then MatchData writes one CSV row per query row to a
 * result folder. The xlsx helper builds every fixture. One test checks the exact CSV text; the
 * other checks the null and -1 returns for bad columns and paths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// 按 actionPerformed 的调用顺序测试：getData(数据文件, converIndex(列)) 再 MatchData(查询文件, 结果文件夹, Map)
public class CMainTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so fixture and result
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // 写一个xlsx，第一张表；null 为空Cell，"=" 开头为公式(已计算)
    private File xlsx(String name, Object[][] rows) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet();
        for (int r = 0; r < rows.length; r++) {
            XSSFRow row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                Object v = rows[r][c];
                // setCellFormula takes the formula without its leading "=", so the sign is
                // stripped; a null value matches no branch and leaves the cell absent.
                if (v instanceof String && ((String) v).startsWith("=")) row.createCell(c).setCellFormula(((String) v).substring(1));
                else if (v instanceof String) row.createCell(c).setCellValue((String) v);
                if (v instanceof Double) row.createCell(c).setCellValue((Double) v);
                if (v instanceof Boolean) row.createCell(c).setCellValue((Boolean) v);
            }
        }
        // Caching the formula results in the file lets the reader see 6 for "=2*3" and #DIV/0! for
        // "=1/0".
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file;
    }

    @Test
    public void queryWritesMatchResult() throws Exception {
        // Key 1001 appears twice, and the expected output shows the later row ("新苹果", 13) winning.
        File data = xlsx("data.xlsx", new Object[][] {
                {"编号", "名称", "旧", "价格", "有效"},
                {1001.0, "苹果", "x", 12.0, true},
                {1002.0, "香蕉", "x", 19.99, false},
                {1003.0, null, "x", 100000000000000000000.0, null},
                {1001.0, "新苹果", "x", 13.0, true},
                {1004.0, "=1/0", "x", "=2*3", null},
        });
        // 9999 has no match and yields only the key and a comma; the row without a column A cell
        // yields an empty line.
        File query = xlsx("query.xlsx", new Object[][] {
                {"编号"},
                {1001.0},
                {9999.0},
                {null, "无A列"},
                {1003.0},
                {1002.0},
                {1004.0},
        });
        File out = folder.newFolder("out");

        // The mixed-case letters expect converIndex to accept lowercase, and column C is left out
        // of the output.
        Map dataMap = CMain.getData(data.getPath(), CMain.converIndex("a,B,d,E"));
        assertEquals(0, CMain.MatchData(query.getPath(), out.getPath(), dataMap));

        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File result = new File(out, "( query.xlsx )_Match_Result_" + date + ".csv");
        // The expected text starts with a UTF-8 byte order mark and ends every row with a comma;
        // line separators are normalised so the comparison holds on any platform.
        assertEquals("\uFEFF"
                + "编号,名称,价格,有效,\n"
                + "1001,新苹果,13,true,\n"
                + "9999,\n"
                + "\n"
                + "1003,,100000000000000000000,,\n"
                + "1002,香蕉,19.99,false,\n"
                + "1004,#DIV/0!,6,,\n",
                new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8)
                        .replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void failuresReportedToScreen() throws Exception {
        File data = xlsx("data.xlsx", new Object[][] {{"k", "v"}});
        File query = xlsx("query.xlsx", new Object[][] {{"k"}});

        // An empty column list, a two-letter column, a missing data file, and a missing output
        // folder each count as a failure.
        assertNull(CMain.getData(data.getPath(), CMain.converIndex("")));
        assertNull(CMain.getData(data.getPath(), CMain.converIndex("A,AB")));
        assertNull(CMain.getData(new File(folder.getRoot(), "无.xlsx").getPath(), CMain.converIndex("A,B")));
        Map dataMap = CMain.getData(data.getPath(), CMain.converIndex("A,B"));
        assertEquals(-1, CMain.MatchData(query.getPath(), new File(folder.getRoot(), "无").getPath(), dataMap));
    }
}
