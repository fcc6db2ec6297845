/*
 * Compares two Excel workbooks and writes the result as a CSV file, behind a small Swing form. The
 * user picks a query file, a data file, the data columns as letters, and an output folder. The
 * search button has converIndex turn the letters into column indexes, and getData then reads the
 * data file's first sheet into a map keyed by the first chosen column. MatchData reads the first
 * column of the query file's first sheet, looks each value up in that map and writes one CSV line
 * per row. Failures go to the shared static logger and are reported in the status text area.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The dialog itself is not made visible here. It listens to all four buttons and is the parent of
 * the file chooser, while the visible window is the separate JFrame built in initComponents.
 */
public class CMain extends JDialog implements ActionListener {

    /**
     * Static so the static getData and MatchData can log to it; main attaches the file handler
     * before any window exists.
     */
    static Logger logger = Logger.getLogger("FileControl"); // 日志控制

    public CMain() {

        initComponents();
    }

    public static void main(String[] args) {

        try {
            // Nimbus is used when it is installed; if it is absent or fails to load, the default
            // look stays and the error is ignored.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception e) {
            // 不处理
        }

        FileHandler fh=null;
        try{
            // The log file goes to the working directory with month, day and time in its name,
            // e.g. FcLog_3_7_142305.log, so each run gets its own file. If it cannot be created,
            // only the stack trace is printed.
            fh=new FileHandler("FcLog_" + new SimpleDateFormat("M_d_HHmmss").format(Calendar.getInstance().getTime()) +".log");
            logger.addHandler(fh);  // 开启日志记录
        }catch(Exception ex){
            ex.printStackTrace();
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new CMain();
            }
        });
    }

    // GUI布局
    private void initComponents() {

        JFrame jFrame = new JFrame("文件处理");
        jFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        jFrame.setResizable(false);

        JPanel p1 = new JPanel(new GridBagLayout());
        JPanel p2 = new JPanel(new GridBagLayout());

        JLabel l1 = new JLabel("查询文件");
        JLabel l2 = new JLabel("数据文件");
        JLabel l21 = new JLabel("数据查询列");
        JLabel l22 = new JLabel("例如:A,F");
        JLabel l3 = new JLabel("结果文件夹") ;
        t1 = new JTextField(15);
        t2 = new JTextField(20);
        t21 = new JTextField(20);
        t3 = new JTextField(20);

        b1 = new JButton("文件名");
        b2 = new JButton("文件名");
        b3 = new JButton("文件夹");
        t4 = new JTextArea(3,21);
        JButton bSearch = new JButton("查询");

        // 添加控件
        GridBagConstraints gc = new GridBagConstraints();
        // One constraints object is reused for every cell, so the fill, weightx and ipadx set here
        // apply to all of them; only gridx and gridy change per control.
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 2;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.ipadx = 10;
        // Columns 0 and 4 hold empty labels as side margins, the controls sit in columns 1 to 3,
        // and the search button is alone on row 4.
        p1.add(new JLabel(""), gc);  // Gap
        gc.gridx = 1;
        gc.gridy = 0;
        p1.add(l1, gc);
        gc.gridx = 2;
        gc.gridy = 0;
        p1.add(t1, gc);
        gc.gridx = 3;
        gc.gridy = 0;
        p1.add(b1, gc);
        gc.gridx = 4;
        gc.gridy = 0;
        p1.add(new JLabel(""), gc);  // Gap

        gc.gridx = 1;
        gc.gridy = 1;
        p1.add(l2,gc);
        gc.gridx = 2;
        gc.gridy = 1;
        p1.add(t2,gc);
        gc.gridx = 3;
        gc.gridy = 1;
        p1.add(b2,gc);
        gc.gridx = 4;
        gc.gridy = 1;
        p1.add(new JLabel(""), gc);  // Gap

        gc.gridx = 1;
        gc.gridy = 2;
        p1.add(l21,gc);
        gc.gridx = 2;
        gc.gridy = 2;
        p1.add(t21,gc);
        gc.gridx = 3;
        gc.gridy = 2;
        p1.add(l22,gc);
        gc.gridx = 4;
        gc.gridy = 2;
        p1.add(new JLabel(""), gc);  // Gap

        gc.gridx = 1;
        gc.gridy = 3;
        p1.add(l3,gc);
        gc.gridx = 2;
        gc.gridy = 3;
        p1.add(t3,gc);
        gc.gridx = 3;
        gc.gridy = 3;
        p1.add(b3,gc);
        gc.gridx = 4;
        gc.gridy = 3;
        p1.add(new JLabel(""), gc);  // Gap

        gc.gridx = 2;
        gc.gridy = 4;
        p1.add(bSearch,gc);

        GridBagConstraints gc2 = new GridBagConstraints();
        gc2.fill = GridBagConstraints.HORIZONTAL;
        gc2.gridx = 0;
        gc2.gridy = 1;
        p2.add(t4,gc2);

        // All buttons share this object as listener, and actionPerformed tells them apart by event
        // source.
        b1.addActionListener(this);
        b2.addActionListener(this);
        b3.addActionListener(this);
        bSearch.addActionListener(this);
        jFrame.add(p1,BorderLayout.CENTER);
        jFrame.add(p2,BorderLayout.SOUTH);
        jFrame.pack();

        jFrame.setVisible(true);
    }

    /**
     * One chooser serves all three pick buttons, so its selection mode must be set again before
     * each use.
     */
    private JFileChooser fileChooser = new JFileChooser();
    private JButton b1,b2,b3;
    private JTextField t1,t2,t21,t3;
    private JTextArea t4;

    @Override
    public void actionPerformed(ActionEvent e) {

        // Any other source is the search button, since only these four buttons are registered.
        if (e.getSource() == b1 || e.getSource() == b2 || e.getSource() == b3) {

            // 设置单文件or目录
            fileChooser.setFileSelectionMode(e.getSource() == b1 || e.getSource() == b2 ? JFileChooser.FILES_ONLY : JFileChooser.DIRECTORIES_ONLY);

            int intRetVal = fileChooser.showOpenDialog(this);  // 打开文件选择框

            // Cancelling leaves the text field unchanged.
            if (intRetVal == JFileChooser.APPROVE_OPTION) {      // 成功选择后获取文件路径
                if(e.getSource() == b1) {
                    t1.setText(fileChooser.getSelectedFile().getAbsolutePath());
                }
                if(e.getSource() == b2) {
                    t2.setText(fileChooser.getSelectedFile().getAbsolutePath());
                }
                if(e.getSource() == b3) {
                    t3.setText(fileChooser.getSelectedFile().getAbsolutePath());
                }
            }

        }else{      // 查询动作
            // The old status is cleared first so that a missing-input warning does not leave a
            // previous result on screen.
            t4.setText("");
            // Only empty fields are rejected; the column field is not checked, and a bad path only
            // shows up later as a failure message.
            if("".equals(t1.getText())){
                JOptionPane.showMessageDialog(null, "请选查询文件");
            }else if("".equals(t2.getText())){
                JOptionPane.showMessageDialog(null, "请选数据文件");
            }else if("".equals(t3.getText())){
                JOptionPane.showMessageDialog(null, "先选结果文件夹");
            }else{
                t4.setText("正在查询，请稍等...");
                try{
                    Map dataMap = getData(t2.getText(),converIndex(t21.getText()));  // 读取数据文件，并采集关键字到Map
                    // An empty map, such as a sheet with no key cells in the chosen column, is
                    // reported the same way as a read failure.
                    if(dataMap!=null && dataMap.size()>0) {        // 数据文件成功读取
                        int r = MatchData(t1.getText(),t3.getText(), dataMap);
                        // A -1 means MatchData caught and logged an error, possibly after part of
                        // the CSV was already written.
                        if(r == -1){
                            t4.setText("出现问题，无法查询！！！");
                        }else if(r == 0){
                            t4.setText("查询结束！！！");
                        }
                    }else{
                        t4.setText("无法读取数据文件,查询失败！！！");
                    }
                }catch(Exception er){
                    t4.setText("出现问题，无法查询 2！！！");
                }
            }
        }
    }

    // 读取数据文件，并采集关键字到Map    @param path 数据文件    @return 查询Map
    public static Map getData(String path,int[] selectColumns) throws Exception {

        // Maps each key cell's text to the joined text of the other selected columns, both taken
        // from getValue.
        Map dataMap = new HashMap();    // 用于存储数据

        try{
            // 读取xlsx文件
            File file = new File(path);
            InputStream is = new FileInputStream(file);
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(is);
            // Only the first sheet is read, and a header row is loaded like any other row.
            XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(0);

            // 循环工作表
            for (int rowNum = 0; rowNum <= xssfSheet.getLastRowNum(); rowNum++) {

                // getLastRowNum is a 0-based inclusive index, hence the <=; rows absent from the
                // file come back null and are skipped.
                XSSFRow xssfRow = xssfSheet.getRow(rowNum);
                if (xssfRow != null) {

                    // 用于collect
                    XSSFCell keyCell = xssfRow.getCell(selectColumns[0]);
                    XSSFCell valueCell = null;
                    // Each further column adds its text and a comma. With columns {0,5,2} and a
                    // row of A=x, F=9 and no C cell, the key is x and the value is "9,,". A
                    // missing cell still adds its comma, so all values have the same number of
                    // fields.
                    String values = "";
                    if (keyCell != null) {
                        // With a single column this loop does not run and every key maps to an
                        // empty string.
                        for(int i=1;i<selectColumns.length;i++){
                            valueCell = xssfRow.getCell(selectColumns[i]);
                            if(valueCell!=null){
                                values += getValue(valueCell)+",";
                            }else{
                                values += ",";
                            }
                        }
                        // A key repeated in a later row overwrites the earlier entry, so the last
                        // occurrence wins.
                        dataMap.put(getValue(keyCell), values);  // 第一列为KEY,其它列以逗号连接为VALUE
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE ,null,e);   // 记录错误
            // Any error discards the rows already read; the caller treats the null as an
            // unreadable data file.
            dataMap = null; // 赋空值
        }
        return dataMap;
    }


    // 匹配数据  @param path查询文件, outputPath 结果文件夹, dataMap数据    @return 返回执行状态代码
    public static int MatchData(String path, String outputPath, Map dataMap){

        int result = 0;     // 状态代码
        InputStream is=null;
        OutputStreamWriter out=null ;
        BufferedWriter bw = null;
        try{
            // 读取查询文件
            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
            String date = sf.format(new Date());
            File file = new File(path);
            is = new FileInputStream(file);
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(is);
            XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(0);

            // 创建结果文件
            File outFile = new File(outputPath+"/( "+file.getName()+" )_Match_Result_" + date + ".csv");
            // The query file name is wrapped in "( " and " )" and followed by the date, e.g.
            // list.xlsx gives "( list.xlsx )_Match_Result_" plus the date and ".csv". A second run
            // on the same day overwrites that file.
            out = new OutputStreamWriter(new FileOutputStream(outFile),"utf-8");
            bw = new BufferedWriter(out);

            // 写入BOM，保证用EXCEL打开后中文不会乱码
            bw.write(0xfeff);

            // 循环工作表
            for (int rowNum = 0; rowNum <= xssfSheet.getLastRowNum(); rowNum++) {

                XSSFRow xssfRow = xssfSheet.getRow(rowNum);
                // A null row writes no line at all, while a row with no first cell still gets an
                // empty line.
                if (xssfRow != null) {

                    if(xssfRow.getCell(0)!=null) {
                        String key = getValue(xssfRow.getCell(0));      // 按行查找值
                        // Matching is an exact string comparison of getValue output: numeric 100
                        // and text 100 both become "100" and match, but text 100.0 does not.
                        String value = (String)dataMap.get(key);        // 按KEY查MAP
                        value = (value == null)?"":value;

                        // With the map value "9,", a found key x gives the line "x,9," and an
                        // unknown key y gives "y,". Cell text is written unquoted, so a comma
                        // inside a cell adds a field.
                        bw.write(key+","+value);
                        bw.newLine();
                    } else {        // Cell值为空
                        bw.write("");
                        bw.newLine();
                    }
                }
            }
            // Closing here flushes the buffer; the finally block closes again, which also covers
            // the path where an exception skipped this line.
            bw.close();

        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE ,null,e);   // 记录错误
            result = -1;
        }finally{
            try{if(bw!=null)bw.close();}catch(IOException f){}
        }

        return result;
    }

    /**
     * Gives the text used both as map key and in the CSV. For numbers, 5.0 gives "5" and 1.0E7
     * gives "10000000". Date cells are numeric, so they come back as their day number.
     */
    private static String getValue(XSSFCell cell) {   // 获取cell值
        String cellValue = "";
        // 公式按其计算结果的类型取值
        int cellType = (cell.getCellType() == XSSFCell.CELL_TYPE_FORMULA) ? cell.getCachedFormulaResultType() : cell.getCellType();

        // 返回布尔类型的值
        if (cellType == XSSFCell.CELL_TYPE_BOOLEAN) {
            cellValue = String.valueOf(cell.getBooleanCellValue());
        }
        // 返回数值类型的值
        else if (cellType == XSSFCell.CELL_TYPE_NUMERIC) {
            // 去科学记数，按显示的小数取值(19.99不展开成二进制误差)，整数不带".0"
            cellValue = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        }
        // 返回错误值，例如#DIV/0!
        else if (cellType == XSSFCell.CELL_TYPE_ERROR) {
            // Because formulas are read by cached result type, a formula that failed gives its
            // error code rather than its formula text.
            cellValue = cell.getErrorCellString();
        } else {
            // Every other cell type, a formula with a text result included, is read as a string.
            cellValue = String.valueOf(cell.getStringCellValue());
        }
        return cellValue;
    }

    // 将列字母字符串转换为列索引数组  @param columnsIndex 以逗号分隔的列字母    @return 列索引数组，空字符串时为null
    public static int[] converIndex(String columnsIndex) {
        // Only single letters are looked up, so the columns that can be chosen are A to Z.
        String sIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";  // Excel列字母
        int[] selectColumns = null;
        // An empty column field returns null. getData then throws when it reads selectColumns[0],
        // and the exception is caught and turns into a null map.
        if(!columnsIndex.equals("")) {
            // The first entry is the key column and the rest are value columns in the given order,
            // so "F,A" keys on F. Lowercase letters work through toUpperCase.
            String[] columns = columnsIndex.split(",");
            selectColumns = new int[columns.length];
            int i = 0;
            for (String c : columns) {
                // Only a single letter A–Z maps to a 0-based column index. "A,F" gives {0,5}. Any
                // other entry, such as "AB", "" or " F" with a space, gives -1.
                selectColumns[i++] = (c.length() == 1) ? sIndex.indexOf(c.toUpperCase()) : -1;
            }
        }
        // The array has one entry per comma-separated item, and a -1 entry is passed on unchanged
        // to getData.
        return selectColumns;
    }

}
