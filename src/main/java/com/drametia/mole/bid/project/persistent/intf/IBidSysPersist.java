/*
 * Declares the persistence entry points that BidProjectCtrl calls on the object BidPersistManager
 * returns: export to a file, import or print into a caller-supplied project, and reading the unit
 * types from the input file.
 */
package com.drametia.mole.bid.project.persistent.intf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.BidJGMateContext;
import com.drametia.mole.trans.util.ConvertConfig;

import java.io.IOException;

/**
 * 
 * 通用串行/反串行接口
 */
public interface IBidSysPersist {

	public void exportBidList(Project project, String outputFileName, ConvertConfig config) throws IOException;

	/**
	 * BidProjectCtrl's print path calls the variant below instead, passing a context already read
	 * from the same file.
	 */
	public Project printBidList(final Project project, final String inputFileName, final ConvertConfig config) throws IOException;

	/**
	 * The context comes from BidJGMateContext.preReadBidDataContenxt on the same input file, and
	 * readQFTJUnitType is called before this method.
	 */
	public Project printBidListWithPreData(final Project project, final String inputFileName, final ConvertConfig config,BidJGMateContext bidDataContext) throws IOException;

	/**
	 * 读取模板所在gc文件
	 * @param inputFileName
	 * @param config
	 */
	public void readQFTJUnitType(final String inputFileName, final ConvertConfig config) ;

	/**
	 * 读取项目xml到预先定义好的project实例中
	 * @param project
	 * @param inputFileName
	 * @param config
	 * @return　project 返回project实例
	 * @throws IOException
	 */
	public Project importBidList(Project project,String inputFileName, ConvertConfig config) throws IOException;

}
