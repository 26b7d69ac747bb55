/*
 * Handles machine files and material files through parallel pairs of methods: create from a data
 * model plus raw bytes, list paged or in full, filter by QueryInfo conditions, check existence by
 * folder and name, and remove by name.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

import java.util.List;

/** Price period files (信息价) of materials and machines. */
public interface IReportPeriodService {

	boolean createMachineReportPeriodFile(ReportPeriodDataModel reportPeriodDataModel, byte[] fileContent);

	boolean createMaterialReportPeriodFile(ReportPeriodDataModel reportPeriodDataModel, byte[] fileContent);

	IResponseDataNPage getMachineFileList(IRequestPage requestPage);

	IResponseDataNPage getMaterialFileList(IRequestPage requestPage);

	/**
	 * Contents are fetched by a long periodId rather than by name, for either kind of file.
	 */
	byte[] getReportContent(long periodId);

	List<ReportPeriodDataModel> queryMachineFiles();

	List<ReportPeriodDataModel> queryMaterialFiles();

	/**
	 * Both removals take a list of names and return a list of names.
	 */
	List<String> removeMathingReportPeriodFiles(List<String> nameList);

	List<String> removeMaterialReportPeriodFiles(List<String> nameList);

	IResponseDataNPage selectMachineFileList(QueryInfo[] queryInfos, IRequestPage requestPage);

	IResponseDataNPage selectMaterialFileList(QueryInfo[] queryInfos, IRequestPage requestPage);

	boolean isMathingReportPeriodFileExit(String dir, String fileName);

	boolean isMaterialReportPeriodFileExit(String dir, String fileName);

	List<ReportPeriodDataModel> queryMachineFiles(QueryInfo[] queryInfos);

	List<ReportPeriodDataModel> queryMaterialFiles(QueryInfo[] queryInfos);
}
