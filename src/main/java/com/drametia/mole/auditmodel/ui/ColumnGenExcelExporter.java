/*
 * Writes the visible columns of a grid's ColumnGenerator and a tree of AuditAnalysisModel rows
 * into an .xls workbook with Apache POI, then saves it to a file. The constructor makes the
 * workbook, then the caller runs writeBookSheet (opens a sheet and resets the row counter) and
 * iniColumnGenInfo (records the visible columns). Next come writeDataInfo, which writes a merged
 * title row, a header row and every data row, then saveExcleFile and finally finalExport. Rows are
 * appended through createARow, which advances the shared rowIndex, so rowIndex-1 names the row
 * just created. Columns titled "原因" occupy five merged cells in the header and in each data row.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.column.Align;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.auditmodel.AuditAnalysisModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.CellRangeAddress;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;

/**
 * 列生成器数据导出类
 */
public class ColumnGenExcelExporter {

	/**
	 * 一个网格列的长度对应excel中的长度
	 */
	private static final int GRID_COL_TO_EXCEL_COL = 38;
	
	/**
	 * 列生成器
	 */
	private ColumnGenerator columnGen;
	
	/**
	 * exlce工作簿
	 */
	private HSSFWorkbook wb;
	
	/**
	 * exlce工作薄
	 */
	private HSSFSheet sheet;
	
	/**
	 * 当前列生成器可见列的集合
	 */
	private List<ColumnProperty> visibleCols = new ArrayList<ColumnProperty>();
	
	/**
	 * 可见列在列生成器中的索引数组
	 */
	private int[] visibleColIndexs;
	
	/**
	 * 可见列的个数
	 */
	private int visibleColCount;
	
	/**
	 * 构建EXCEL过程中维护的行索引
	 */
	private int rowIndex;
	
	/**
	 * Set by setTitle or by writeDataInfo; writeTitle takes its text as a parameter rather than
	 * reading this field.
	 */
	private String gridTitle;
	
	/**
	 * 导出的数据模型
	 */
	private List<AuditAnalysisModel> datas;
	
	/**
	 * 缓存创建的样式
	 */
	private Map<String,Short> cellStyleCaches = new HashMap<String,Short>();
	
	/**
	 * 构造函数
	 * @param columnGen
	 */
	public ColumnGenExcelExporter(ColumnGenerator columnGen){
		this.columnGen = columnGen;
		// The workbook lives for the whole export. finalExport drops it, so saveExcleFile must run
		// before finalExport.
		wb = new HSSFWorkbook();
	}
	
	/**
	 * 获取导出excel的标题
	 * @return
	 */
	public String getTitle() {
		return gridTitle;
	}

	public void setTitle(String title) {
		this.gridTitle = title;
	}
	
	/**
	 * 创建一个行
	 * @return
	 */
	public HSSFRow createARow() {
		// The post-increment returns the current index and then advances it, so successive calls
		// append consecutive rows starting from 0 after writeBookSheet.
		return sheet.createRow(rowIndex++);
	}
	
	/**
	 * 创建一个值为val的数据单元
	 * @param row 表示创建数据的行
	 * @param col 表示创建单元的列索引
	 * @param val 数据值
	 * @param isNumber 是否为数字类型
	 * @return
	 */
	private HSSFCell createCell(HSSFRow row,int col,String val,boolean isNumber) {
		// When isNumber is true, val must parse as a double or Double.parseDouble throws
		// NumberFormatException. exportRows sets the flag only after isNumString accepts the text;
		// the title and header cells pass false.
		HSSFCell cell = row.createCell(col);
		if(isNumber)
			cell.setCellValue((Double.parseDouble(val)));
		else
			cell.setCellValue(val);
		
		return cell;
	}
	
	/**
	 * 获取单元格的样式名称
	 * @param col
	 * @return
	 */
	protected String getStyleName(ColumnProperty col){
		// The alignment code doubles as the style cache key, so columns that share an alignment
		// share one workbook style.
		return col.getAlignment();
	}
	
	/**
	 * 将网格列的对齐方式转换为excel单元格的对齐方式
	 * @param gridColAlign
	 * @return
	 */
	private short gridAlignToCellAlign(int gridColAlign){
		short result ;
		// Maps SWT alignment constants to POI horizontal alignment; any other value, SWT.NONE
		// included, falls back to left.
		switch(gridColAlign){
			case SWT.LEFT:
				result = HSSFCellStyle.ALIGN_LEFT;
				break;
			case SWT.RIGHT:
				result = HSSFCellStyle.ALIGN_RIGHT;
				break;
			case SWT.CENTER:
				result = HSSFCellStyle.ALIGN_CENTER;
				break;
			default:
				result = HSSFCellStyle.ALIGN_LEFT;
		}
		
		return result;
	}
	
	private HSSFCellStyle getColHeaderCellStyle(){
		String styleName = "header";
		// The style is built once per export under the key "header" and afterwards fetched back
		// from the workbook by its index. iniColumnGenInfo clears this cache.
		Short styleIndex = cellStyleCaches.get(styleName);
		if(styleIndex == null){			
			HSSFCellStyle cellstyle = wb.createCellStyle(); 
			
			cellstyle.setAlignment(gridAlignToCellAlign(SWT.CENTER));
			cellstyle.setWrapText(true);
			cellstyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
			cellstyle.setBorderLeft((short) 1);
			cellstyle.setBorderRight((short) 1);
			cellstyle.setBorderTop((short) 1);
			cellstyle.setBorderBottom((short) 1);
			
			cellStyleCaches.put(styleName,cellstyle.getIndex());
			return cellstyle;
		}else{
			return wb.getCellStyleAt(styleIndex);
		}		
	}
	
	/**
	 * 获取单元格的样式
	 * @param col
	 * @return
	 */
	private HSSFCellStyle getCellStyle(ColumnProperty col){
		String styleName = getStyleName(col);
		Short styleIndex = cellStyleCaches.get(styleName);
		if(styleIndex == null){			
			HSSFCellStyle cellstyle = wb.createCellStyle(); 
			
			// The alignment code is turned into an SWT constant through Align, then into a POI
			// alignment.
			cellstyle.setAlignment(gridAlignToCellAlign(Align.getAlignByCode(col.getAlignment()).getStyle()));
			cellstyle.setWrapText(true);
			cellstyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
			cellstyle.setBorderLeft((short) 1);
			cellstyle.setBorderRight((short) 1);
			cellstyle.setBorderTop((short) 1);
			cellstyle.setBorderBottom((short) 1);
			
			cellStyleCaches.put(styleName, cellstyle.getIndex());
			return cellstyle;
		}else{
			return wb.getCellStyleAt(styleIndex);
		}		
	}
	
	public void writeBookSheet(String sheetTitle){		
		// An empty or null title lets POI choose its default sheet name.
		if(StringUtil.isStringEmptyOrNull(sheetTitle))
			sheet = wb.createSheet();
		else
			sheet = wb.createSheet(sheetTitle);
		rowIndex = 0;
	}

	/**
	 * 初始化生成器信息，只记录可见的列（不可见的列不被导出）
	 * @param generator
	 */
	public void iniColumnGenInfo(ColumnGenerator generator){
		// Must run before writeDataInfo, because headers and rows iterate visibleCols and
		// visibleColCount. Example: columns A visible, B hidden and C visible give visibleCols [A,
		// C], visibleColIndexs [0, 2, 0] and visibleColCount 2.
		this.visibleCols.clear();
		this.visibleColIndexs = new int[generator.getColumnList().size()];
		Arrays.fill(this.visibleColIndexs, 0);	
		this.cellStyleCaches.clear();
		this.visibleColCount = 0;
		List<ColumnProperty> columnList = generator.getColumnList();
		for(int i=0;i<columnList.size();i++){
			ColumnProperty col = columnList.get(i);
			if(col.isVisible()){
				visibleCols.add(col);
				visibleColIndexs[visibleColCount] = i;
				visibleColCount++;
			}
		}		
	}
	
	/**
	 * 导出title内的内容
	 * @param title 标题
	 * @return
	 */
	private void writeTitle(String title) {
		HSSFRow titleRow = createARow();				
		// A height of -1 asks POI for the default row height.
		titleRow.setHeight((short)-1);
		
		HSSFCellStyle cellstyle = wb.createCellStyle();
		cellstyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		cellstyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);//文字所有列居中		
		HSSFFont font = wb.createFont();
		font.setFontName("宋体");
		font.setFontHeightInPoints((short) 22);
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		cellstyle.setFont(font);
		cellstyle.setBorderLeft((short) 0);
		cellstyle.setBorderRight((short) 0);
		cellstyle.setBorderTop((short) 0);
		cellstyle.setBorderBottom((short) 1);
		
		// Each visible column gets an empty styled cell so the bottom border runs under the whole
		// merged title. The text is then written into cell 0.
		for(int i=0;i<this.visibleColCount;i++){
			HSSFCell createCell = createCell(titleRow, i, "", false);
			createCell.setCellStyle(cellstyle);
		}
		// For this title the merge runs to index visibleColCount+3, four columns past the last
		// visible one. That is the same number of extra cells a "原因" column adds.
		if("费用表核增核减分析".equals(title)){
			sheet.addMergedRegion(new CellRangeAddress(rowIndex-1,rowIndex-1,0,this.visibleColCount + 3));
		}else{
			sheet.addMergedRegion(new CellRangeAddress(rowIndex-1,rowIndex-1,0,this.visibleColCount -1));
		}
		
		titleRow.getCell(0).setCellValue(title);
	}

	/**
	 * 终结导出
	 */
	public void finalExport(){
		// After this call the instance cannot write or save again, since the constructor is the
		// only place a workbook is created.
		this.wb = null;
		this.sheet = null;
		this.visibleCols = null;
		this.visibleColIndexs = null;
		this.cellStyleCaches.clear();
	}
	
	/**
	 * 导出表头信息
	 */
	private void exportHeaders() {
		HSSFRow header = createARow();
		
		for(int i=0;i<visibleCols.size();i++){			
			ColumnProperty col = this.visibleCols.get(i);
			HSSFCellStyle cellStyle = getColHeaderCellStyle();
			HSSFCell cell = createCell(header, i, col.getTitle(), false);
			cell.setCellStyle(cellStyle);	
			// Grid widths are scaled by GRID_COL_TO_EXCEL_COL into POI's units of 1/256 of a
			// character; for example, width 100 becomes 3800.
			sheet.setColumnWidth(i, col.getWidth()*GRID_COL_TO_EXCEL_COL);
			// A "原因" column is merged with the four cells to its right and given a fixed width.
			// The four extra cells also get the header style, so the border covers the whole
			// merge.
			if("原因".equals(col.getTitle())){				
				sheet.addMergedRegion(new CellRangeAddress(rowIndex-1,rowIndex-1,i,i+4));
				sheet.setColumnWidth(i, 3800);
				for(int index = i+1;index<=i+4;index++){
					createCell(header, index, "", false).setCellStyle(cellStyle);;
				}
				
			}
		}	
	}
	
	/**
	 * 判断val是否为数字字符串
	 * @param val
	 * @return
	 */
	private boolean isNumString(String val){
		try{
			Double.parseDouble(val);
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * 导出的数据显示的正确与否，依赖列生成器提供的{@link com.drametia.basic.ui.grid.dataviewer.IDataViewer IDataViewer}正确与否
	 * @param datas 待导出的数据
	 * @param level 根元素层级
	 */
	private void exportRows(List<AuditAnalysisModel> datas,int level) {
		// Writes each model as a row, then recurses into its AuditAnalysisModel children at
		// level+1. The sheet therefore lists the tree depth-first, with children directly below
		// their parent. Nothing is written if no data viewer is registered for AuditAnalysisModel.
		if(CollectionUtil.isEmpty(datas))
			return;
		
		AbstractDataViewer dataViewer = columnGen.getDataViewer(AuditAnalysisModel.class);
		if(dataViewer == null)
			return;
		for (AuditAnalysisModel model : datas) {
			HSSFRow row = createARow();
			for(int i=0;i<visibleColCount;i++){
				String cellVal = null;
				ColumnProperty col = this.visibleCols.get(i);
				boolean isNum=false;
				Object fieldValue = dataViewer.getFieldValue(model, col.getFieldName());
				// Checkbox columns show the boolean field as "是" or "否". Other columns use the
				// value's text, or an empty string for null.
				if(columnGen.isChecked(col)){
					cellVal = (Boolean)fieldValue ?"是":"否";
				}else{
					if(fieldValue==null)
						cellVal = "";
					else
						cellVal = String.valueOf(fieldValue);	
					// A cell is numeric only in a right-aligned column whose text parses as a
					// double; for example, "12.5" there is stored as the number 12.5.
					isNum = Align.getAlignByCode(col.getAlignment()).getStyle() == SWT.RIGHT && isNumString(cellVal);
				}
				// Tree columns are indented by getIndentBlank according to depth.
				if(col.isTree())//树结构中增加缩进
					cellVal = getIndentBlank(level)+cellVal;
				HSSFCellStyle cellStyle = getCellStyle(col);
				HSSFCell cell = createCell(row, i, cellVal, isNum);
				cell.setCellStyle(cellStyle);		
				if("原因".equals(col.getTitle())){				
					sheet.addMergedRegion(new CellRangeAddress(rowIndex-1,rowIndex-1,i,i+4));
					sheet.setColumnWidth(i, 3800);
					for(int index = i+1;index<=i+4;index++){
						// Unlike in the header, each extra cell of a "原因" merge repeats the value
						// and the number flag.
						createCell(row,index, cellVal, isNum).setCellStyle(cellStyle);
					}
				}
			}	
			List<AuditAnalysisModel> cDatas = model.getChildrenByClass(AuditAnalysisModel.class);
			exportRows(cDatas, level+1);
		}
	}
	
	/**
	 * 保存excel文件
	 * @param fileName
	 */
	public void saveExcleFile(String fileName){
		// Failures to open or write the file are shown to the user in an information dialog
		// instead of being thrown. Success shows a notification that names the file.
		try {   
            FileOutputStream fileOut = new FileOutputStream(fileName);   
            this.wb.write(fileOut);
            fileOut.close();  
            Notifier.notify(ShellUtils.getActiveShell(),NotificationType.SUCCESS, "导出成功","成功导出到"+fileName); 
        } catch (FileNotFoundException e) {   
            DialogAssistant.openInfomation(e.getMessage());
        } catch (IOException e) {   
        	DialogAssistant.openInfomation(e.getMessage());
        }   		
	}

	/**
	 * 导出表格数据
	 * @param datas
	 * @param title 表格标题
	 */
	public void writeDataInfo(List<AuditAnalysisModel> datas, String title) {
		// The order matters: title, then headers, then rows, because each one takes the next rows
		// from rowIndex.
		this.datas = datas;
		this.gridTitle = title;		
		//导出表格标题
		writeTitle(title);
		//导出列表头  
		exportHeaders();
		//导出列数据
		this.exportRows(this.datas, 0);
	}
	
	/**
	 * 获得缩进的空位
	 * @param level 缩进深度
	 * @return
	 */
	private String getIndentBlank(int level){
		// Three spaces per level; for example, level 2 yields six spaces.
		String result = "";
		for(int i=0;i<level;i++)
			result += "   ";
		return result;
	}

	public ColumnGenerator getColumnGen() {
		return columnGen;
	}

	public void setColumnGen(ColumnGenerator columnGen) {
		this.columnGen = columnGen;
	}
	
}
