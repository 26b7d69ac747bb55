/*
 * Fills placeholders in an HSSF (.xls) template. Calls must run in this order: construct with a
 * source and a destination path, then getWorkbook to read the workbook and collect text cells,
 * then replaceAll(json) to rewrite them, then exportToNewFile to write the workbook. Cells
 * containing "${...}" get text substitution through ExportZBUtils.getValueStr. Cells containing
 * "[...]" are evaluated by ZBExprCalc and written as numbers. Each replaceAll call initialises one
 * Mapper and shares it between both passes.
 */
package com.drametia.mole.zbfx.manager.excel;

import com.alibaba.fastjson.JSONArray;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.mole.zbfx.manager.Mapper;
import com.drametia.mole.zbfx.manager.ZBExprCalc;
import com.drametia.mole.zbfx.manager.utils.ExportZBUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ExcelManager {
	private String  desXlsPath = "";
	POIFSFileSystem fs         = null;
	HSSFWorkbook    wb         = null;
	/**
	 * Text cells containing both "${" and "}", filled by getCellByType.
	 */
	private List<HSSFCell>    StringCells;
	/**
	 * Text cells containing "[" and "]" but not the "${ }" pair; a cell holding both kinds goes
	 * only to StringCells.
	 */
	private List<HSSFCell>    NumCells;
	private InputStream       stream;
	
	public ExcelManager(String srcXlsPath, String desXlsPath) throws FileNotFoundException{
		this.StringCells = new ArrayList();
		this.NumCells =new ArrayList();
		this.desXlsPath = desXlsPath;
		File fi = new File(srcXlsPath);
		// The stream is opened here, so a missing source file fails in the constructor rather than
		// in getWorkbook.
		stream = new FileInputStream(fi);
	}
	
	public ExcelManager(InputStream stream, String desXlsPath){
		this.StringCells = new ArrayList();
		this.NumCells =new ArrayList();
		this.stream = stream;
		this.desXlsPath = desXlsPath;
	}
	
	/**
	 * IO failures are only printed; wb then stays null, and exportToNewFile leaves an empty file
	 * at desXlsPath.
	 */
	public void getWorkbook(){
		try{
			fs = new POIFSFileSystem(stream);
			wb = new HSSFWorkbook(fs);
			// Cell lists are filled only here, so replaceAll has nothing to change unless
			// getWorkbook ran first.
			getCellByTypeAll();
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
    public void exportToNewFile() throws IOException{
        try {
            // Creating the stream creates or truncates the destination before the null check on
            // wb.
            FileOutputStream out = new FileOutputStream(desXlsPath);
            if(wb==null){
            	out.close();
            	return;
            }
            wb.write(out);
            out.close();
        }  catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }     
    }
	
	/**
	 * 获取Excel工作簿下所有含占位符的单元格
	 */
	private void getCellByTypeAll(){
		if(wb==null){
			getWorkbook();
		}
		String[] sheetNames = HSSFUtil.getSheetNamesInWorkbook(wb);
		if(sheetNames.length<=0){
			return;
		}
		for(int i=0;i<sheetNames.length;i++){
			HSSFSheet sheet = wb.getSheet(sheetNames[i]);
			getCellByType(sheet);
		}
	}
	
	/**
	 * 遍历Sheet获取含有占位符的单元格
	 * @param sheet
	 */
	private void getCellByType(HSSFSheet sheet){
		HSSFRow row = null;
		String value = "";
		Iterator<?> rows = sheet.rowIterator();
		while(rows.hasNext()){
			row = (HSSFRow) rows.next();
			if(row==null){
				continue;
			}
			// getLastCellNum is one past the last cell index, and it is -1 for a row with no
			// cells, so the loop is then skipped.
			int num = row.getLastCellNum();
    		for(int i = 0;i<num;i++){
            	HSSFCell cell = row.getCell(i);
            	if(cell==null)continue;
            	// Only text cells are considered; numeric or formula cells are never collected.
            	if(cell.getCellType()!=HSSFCell.CELL_TYPE_STRING)continue;
            	String cellstr = cell.getStringCellValue();
            	if(cellstr==null)continue;
            	value=cell.getStringCellValue();
            	if(StringUtil.isStringEmptyOrNull(value)){
            		continue;
            	}
            	// Only presence is checked, not order or nesting: "Total ${a.b}" goes to
            	// StringCells, "[a+b,3]" to NumCells.
            	if(value.contains("${") && value.contains("}")){
            		StringCells.add(cell);
            	}else if(value.contains("[") && value.contains("]")){
            		NumCells.add(cell);
            	}
            }
		}
	}
	
	
	private void replaceStr(JSONArray json, Mapper mapper){
		if(CollectionUtil.isEmpty(StringCells))return;
		if(json==null){
			return;
		}
		for(int i=0;i<StringCells.size();i++){
			HSSFCell cell = StringCells.get(i);
			cell.setCellType(HSSFCell.CELL_TYPE_STRING);
			String value = cell.getStringCellValue();
			//判断 是否存在正确的公式
			if(value.indexOf("${")>-1 && value.indexOf("}")>0){
				String expr = "";
				// When the whole cell is one placeholder it is used as is; otherwise only the
				// first "${" through the first "}" is taken, so "${a} and ${b}" replaces only
				// ${a}.
				if(value.indexOf("${")==0&&value.indexOf("}")==value.length()-1){
					expr = value;
				}else{
					expr = value.substring(value.indexOf("${"), value.indexOf("}")+1);
				}
				if(!StringUtil.isStringEmptyOrNull(expr)){
					// Example: "Cost: ${x.y} yuan" gives expr "x.y", and the cell becomes "Cost: "
					// plus the looked-up value plus " yuan".
					expr = expr.replace("${", "").replace("}", "");
					//提取公式并查找对应的值
					String result = ExportZBUtils.getValueStr(expr, json, mapper);
					if(StringUtil.isStringEmptyOrNull(result)){
						// A null or empty lookup result removes the placeholder rather than
						// leaving it.
						result = "";
					}
					result = value.replace("${"+expr+"}", result);
					cell.setCellValue(result);
				}
			}
		}
	}
	
	/**
	 * 计算数字单元格的表达式，负数记为0，按指定位数（默认两位）取小数
	 * @param json
	 * @param mapper
	 */
	private void replaceNum(JSONArray json, Mapper mapper){
		ZBExprCalc calc = new ZBExprCalc(json, mapper);
		if(CollectionUtil.isEmpty(NumCells))return;
		for(int i=0;i<NumCells.size();i++){
			HSSFCell cell = NumCells.get(i);
			String value = cell.getStringCellValue();
			// Every bracket is removed, so "[a+b,3]" becomes "a+b,3", which is then split on an
			// ASCII or full-width comma.
			value = value.replace("[", "").replace("]", "");
			if(!StringUtil.isStringEmptyOrNull(value.trim())){
				String[] values = value.split("\\,|，");
				double result = 0;
				int dec = 2;
				// With a single part the whole text is the expression. Otherwise the first part is
				// the expression and the second sets the decimal places; later parts are ignored.
				// A second part that does not parse, such as " 3" with a space, leaves the default
				// of 2.
				if(values.length==1){
					result = calc.getResult(value);
				}else{
					result = calc.getResult(values[0]);
					try{
						dec = Integer.valueOf(values[1]);
					}catch(Exception e){
						
					}
				}
				// A negative result is written as 0 before rounding, so "[a-b,1]" with a-b = -2.5
				// gives 0.
				if(result<0)result=0;
				// Setting a double turns the placeholder text cell into a numeric cell.
				cell.setCellValue(FuncMath.roundFloatTo(result, dec));
			}
		}
	}
	
	/**
	 * Text placeholders are replaced before numeric ones, and both use the same freshly
	 * initialised Mapper.
	 */
	public void replaceAll(JSONArray json){
		Mapper mapper = new Mapper();
		mapper.init();
		replaceStr(json, mapper);
		replaceNum(json, mapper);
	}
	
	public static void main(String[] args) throws Exception {
	       
	    }

}
