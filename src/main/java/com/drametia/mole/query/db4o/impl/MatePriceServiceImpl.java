/*
 * Builds a paged list of one material's prices, one entry per report file in the monthly file
 * directory. genFileList collects the names of files whose path contains either the .zhj or the
 * .tbj extension. queryMatePrices hands that full list and the page request to
 * ResponseDataNPageBuilder, then looks up the material code's price in each returned file through
 * PeriodInfoServiceImpl. The response carries the price models for the page and the count of all
 * listed files.
 */
package com.drametia.mole.query.db4o.impl;

import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.service.inf.IMatePriceService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.MatePriceDataModel;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.mole.query.ResponseDataNPageBuilder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MatePriceServiceImpl implements IMatePriceService {
	/**
	 * Both extensions are four characters long, so stripping monExtendName's length from a name
	 * that ends in either one removes its extension.
	 */
	private final String monExtendName = ".zhj";
	private final String jxtbExtendName = ".tbj";

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IMatePriceService#queryMatePrices(java.lang.String,
	 * com.drametia.hyplat.model.IRequestPage)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public IResponseDataNPage queryMatePrices( String mateCode, IRequestPage requestPage )
	{
		// genFileList fills this with no filter conditions; it stays empty when the directory is
		// missing or holds no matching file.
		List<ReportPeriodDataModel> allMonFiles = new ArrayList<ReportPeriodDataModel>();

		genFileList(null, allMonFiles);

		List<ReportPeriodDataModel> data = ResponseDataNPageBuilder.buildResponseData(allMonFiles, requestPage);
		
		// Null or empty page data yields null rather than an empty response.
		if ( data != null )
		{
			if(!data.isEmpty()){
				List<MatePriceDataModel> materialpriceModels = new ArrayList<MatePriceDataModel>();
				MatePriceDataModel materialpriceModel;
				for ( ReportPeriodDataModel reportPeriodDataModel : data )
				{
					// Entries that are null or have blank names are skipped, so the page can hold
					// fewer price models than names.
					if ( reportPeriodDataModel != null )
					{
						if ( reportPeriodDataModel.getName() != null )
						{
							if ( !reportPeriodDataModel.getName().trim().equals("") )
							{
								String fileName = reportPeriodDataModel.getName().trim();
								
								PeriodInfo periodInfo = null;
								// A null result means the file has no price for this material; the
								// model then gets price 0 and no source.
								if(PeriodInfoServiceImpl.queryMaterialMarketPrice(mateCode, fileName) != null){
									periodInfo = PeriodInfoServiceImpl.queryMaterialMarketPrice(mateCode, fileName);
								}
								
								materialpriceModel = new MatePriceDataModel();
								materialpriceModel.setCode(mateCode);
								materialpriceModel.setRegisterDate(null);	
								try {
									// A price string that is null or not a number makes
									// Double.valueOf throw; the exception is printed, the price
									// stays unset, and the model is still added.
									materialpriceModel.setPrice(periodInfo == null ? 0 : Double.valueOf(periodInfo.getPriceStr()));
								} catch (Exception e) {
									e.printStackTrace();
								}
								materialpriceModel.setSource(periodInfo == null ? null : periodInfo.getSource());
								// For example "north.zhj" gives the vendor name "north".
								materialpriceModel.setVendorName(fileName.substring(0,fileName.length() - monExtendName.length()));
								materialpriceModels.add(materialpriceModel);
							}
						}
					}
				}
				// The total is the size of the whole file list, not the number of models built for
				// this page.
				return ResponseDataNPageBuilder.buildResponseDataNPage(requestPage, materialpriceModels, allMonFiles.size());
			}else {
				return null;
			}
		}else {
			return null;
		}
	}
	
	/**
	 * 
	 * 功能描述: 生成当月文件列表
	 *
	 * @param allMonFiles
	 */
	private void genFileList(final QueryInfo[] queryInfos,List<ReportPeriodDataModel> allMonFiles)
	{
		String filePath = SystemPathInfo.getMonthFilePath();
		File dir = new File(filePath);
		if (!dir.exists() || !dir.isDirectory())
		{
			return ;
		}

		File[] files = dir.listFiles(new FileFilter()
		{
			
			@Override
			public boolean accept( File pathname )
			{
				// Keeps a file when .zhj or .tbj appears anywhere in its path after the first
				// character, not only as a suffix.
				if(pathname.getPath().indexOf(monExtendName) > 0 || pathname.getPath().indexOf(jxtbExtendName) > 0)
				{
					if(queryInfos == null || queryInfos.length <= 0)
					{
						return true;
					}
					
					for (QueryInfo queryInfo : queryInfos)
					{
						if(queryInfo != null)
						{
							String operation = queryInfo.getOperation();
							String value = queryInfo.getPropertyValue();
							
							if(operation.equals("!="))
							{
								if(pathname.getName().equals(value + monExtendName) || pathname.getName().equals(value + jxtbExtendName))
								{
									return false;
								}
							}else{
								if(pathname.getName().indexOf(value.substring(1, value.length() - 1)) < 0)
								{
									return false;
								}
							}
						}
					}
					
					return true;
				}else {
					return false;
				}
			}
		});

		if ( files == null || files.length <= 0 )
		{
			return ;
		}

		Arrays.sort(files, new Comparator<Object>()
		{
			@Override
			public int compare( Object o1, Object o2 )
			{
				return 1;
			}
		});
		
		File file = null;
		String fileName;
		ReportPeriodDataModel reportPeriodDataModel;
		for ( int i = 0; i < files.length; i++ )
		{
			file = files[i];
			fileName = file.getName();

			reportPeriodDataModel = new ReportPeriodDataModel();
			reportPeriodDataModel.setName(fileName);
			allMonFiles.add(reportPeriodDataModel);
		}
	}
	
}
