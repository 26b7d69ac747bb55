/*
 * Lists report files kept in the monthly file directory, machine files by the .tbj extension and
 * material files by .zhj. Each public listing method picks an extension and passes it, with
 * optional QueryInfo conditions, to genFileList. genFileList filters the directory, strips the
 * extension from each name and appends one ReportPeriodDataModel per file to the caller's list.
 * The query methods return that full list. The select and get methods hand it to
 * ResponseDataNPageBuilder with the page request and report the full list's size as the total. The
 * directory is read anew on each call, so results follow the files on disk.
 */
package com.drametia.mole.query.db4o.impl;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.service.inf.IReportPeriodService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.mole.query.ResponseDataNPageBuilder;
import com.drametia.support.tools.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ReportPeriodServiceImpl implements IReportPeriodService {
	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#createMachineReportPeriodFile(ReportPeriodDataModel,
	 * byte[])
	 */
	@Override
	public boolean createMachineReportPeriodFile( ReportPeriodDataModel reportPeriodDataModel, byte[] fileContent )
	{
		return true;
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#createMaterialReportPeriodFile(ReportPeriodDataModel,
	 * byte[])
	 */
	@Override
	public boolean createMaterialReportPeriodFile( ReportPeriodDataModel reportPeriodDataModel, byte[] fileContent )
	{
		return true;
	}

	/**
	 * 
	 * 功能描述: 读取文件
	 *
	 * @param filePath
	 * @return
	 */
	private byte[] readFile( String filePath )
	{
		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(filePath));
		}
		catch ( FileNotFoundException e )
		{
			throw new RemoteBusinessException("文件不存在！");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		byte[] temp = new byte[1024];

		int size = 0;
		try
		{
			while ( (size = in.read(temp)) != -1 )
			{
				out.write(temp, 0, size);
			}
			in.close();
		}
		catch ( IOException e )
		{
			throw new RemoteBusinessException(e.getMessage());
		}

		return out.toByteArray();
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#getMachineFileList(com.drametia.hyplat.model.IRequestPage)
	 */
	@Override
	public IResponseDataNPage getMachineFileList( IRequestPage requestPage )
	{
		// A null condition array makes genFileList keep every .tbj file.
		return selectMachineFileList(null, requestPage);
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#getMaterialFileList(com.drametia.hyplat.model.IRequestPage)
	 */
	@Override
	public IResponseDataNPage getMaterialFileList( IRequestPage requestPage )
	{
		// Same flow as the machine list, but for .zhj files.
		return selectMaterialFileList(null, requestPage);
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#getReportContent(long)
	 */
	@Override
	public byte[] getReportContent( long periodId )
	{
		return null;
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#queryMachineFiles()
	 */
	@Override
	public List<ReportPeriodDataModel> queryMachineFiles()
	{
		List<ReportPeriodDataModel> allMonFiles = new ArrayList<ReportPeriodDataModel>();
		// Returns every .tbj file without paging, or an empty list when the directory is missing
		// or has no match.
		genFileList(".tbj", null, allMonFiles);
		return allMonFiles;
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#queryMaterialFiles()
	 */
	@Override
	public List<ReportPeriodDataModel> queryMaterialFiles()
	{
		List<ReportPeriodDataModel> allMonFiles = new ArrayList<ReportPeriodDataModel>();
		// Unpaged counterpart of the machine query, for .zhj files.
		genFileList(".zhj", null, allMonFiles);
		return allMonFiles;
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#removeMathingReportPeriodFiles(java.util .List)
	 */
	@Override
	public List<String> removeMathingReportPeriodFiles( List<String> nameList )
	{
		List<String> reList = new ArrayList<String>();
		if ( nameList == null || nameList.isEmpty() )
		{
			return null;
		}

		try
		{
			for ( String name : nameList )
			{
				if ( name != null )
				{
					name.trim().equals("");
				}
			}
		}
		catch ( Exception e )
		{
			throw new RemoteBusinessException("后台删除文件出现错误！");
		}

		return reList;
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#removeMaterialReportPeriodFiles(java.util .List)
	 */
	@Override
	public List<String> removeMaterialReportPeriodFiles( List<String> nameList )
	{
		List<String> reList = new ArrayList<String>();
		if ( nameList == null || nameList.isEmpty() )
		{
			return null;
		}

		try
		{
			for ( String name : nameList )
			{
				if ( name != null )
				{
					name.trim().equals("");
				}
			}
		}
		catch ( Exception e )
		{
			throw new RemoteBusinessException("后台删除文件出现错误！");
		}

		return reList;
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#selectMachineFileList(com.drametia.hyplat.app.util.QueryInfo[],
	 * com.drametia.hyplat.model.IRequestPage)
	 */
	@Override
	public IResponseDataNPage selectMachineFileList( final QueryInfo[] queryInfos,
		IRequestPage requestPage )
	{

		List<ReportPeriodDataModel> allMonFiles = new ArrayList<ReportPeriodDataModel>();
		genFileList(".tbj", queryInfos, allMonFiles);
		
		// tempList is what the builder returns for requestPage. The total passed below is the size
		// of the full filtered list, not of tempList.
		List<ReportPeriodDataModel> tempList = ResponseDataNPageBuilder.buildResponseData(allMonFiles, requestPage);
		
		return ResponseDataNPageBuilder.buildResponseDataNPage(requestPage, tempList, allMonFiles.size());
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#selectMaterialFileList(com.drametia.hyplat.app.util.QueryInfo[],
	 * com.drametia.hyplat.model.IRequestPage)
	 */
	@Override
	public IResponseDataNPage selectMaterialFileList( final QueryInfo[] queryInfos,
		IRequestPage requestPage )
	{

		List<ReportPeriodDataModel> allMonFiles = new ArrayList<ReportPeriodDataModel>();
		// Same flow as selectMachineFileList, filtered on .zhj.
		genFileList(".zhj", queryInfos, allMonFiles);
		
		List<ReportPeriodDataModel> tempList = ResponseDataNPageBuilder.buildResponseData(allMonFiles, requestPage);
		
		return ResponseDataNPageBuilder.buildResponseDataNPage(requestPage, tempList, allMonFiles.size());
	}

	/**
	 * 
	 * 功能描述: 生成当月文件列表
	 *
	 * @param extendName 文件的扩展名
	 * @param queryInfos
	 * @param allMonFiles
	 */
	private void genFileList(final String extendName,final QueryInfo[] queryInfos,List<ReportPeriodDataModel> allMonFiles)
	{
		// The directory path comes from SystemPathInfo on every call; a missing path or a plain
		// file leaves allMonFiles unchanged.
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
				// indexOf > 0 accepts a path containing the extension anywhere past its first
				// character, so a name like "a.zhj.bak" also passes a .zhj listing.
				if(pathname.getPath().indexOf(extendName) > 0)
				{
					// With no conditions, every file with the extension is kept.
					if(queryInfos == null || queryInfos.length <= 0)
					{
						return true;
					}
					
					// Every non-null condition must pass, and the first failing one rejects the
					// file. Each condition needs a non-null operation and value.
					for (QueryInfo queryInfo : queryInfos)
					{
						if(queryInfo != null)
						{
							String operation = queryInfo.getOperation();
							String value = queryInfo.getPropertyValue();
							
							// "!=" rejects only the file whose name is exactly the value plus the
							// extension; for example, value "north" rejects "north.zhj" in a .zhj
							// listing.
							if(operation.equals("!="))
							{
								if(pathname.getName().equals(value + extendName))
								{
									return false;
								}
							}else{
								// Any other operation drops the value's first and last characters
								// and requires the rest to appear in the name. For example,
								// "%north%" keeps names containing "north". The value needs at
								// least two characters, and with exactly two the empty rest
								// matches every name.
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

		// listFiles returns null when the directory cannot be read; that case is handled like an
		// empty result.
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
			// Cuts off as many trailing characters as the extension has, so "north.zhj" becomes
			// "north".
			fileName = fileName.substring(0, fileName.length() - extendName.length());
			reportPeriodDataModel = new ReportPeriodDataModel();
			reportPeriodDataModel.setName(fileName);
			
			allMonFiles.add(reportPeriodDataModel);
		}
	}

	private static String getPeriodType(String fileName) {
		if (StringUtil.isStringEmptyOrNull(fileName)){
			return "";
		}
		//名称含综合价标识的文件直接返回该标识
		if (fileName.contains("海迈综合价")){
			return "海迈综合价";
		}	
	
		ReportPeriodDataModel model = PeriodInfoServiceImpl.queryReportPeriodInfo(fileName
				+ ".zhj");
		return model == null ? null : model.getPeriodType();
	}
	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#isMathingReportPeriodFileExit(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isMathingReportPeriodFileExit( String dir, String fileName )
	{
		return false;
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#isMaterialReportPeriodFileExit(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isMaterialReportPeriodFileExit( String dir, String fileName )
	{
		return false;
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#queryMachineFiles(com.drametia.hyplat.app.util.QueryInfo[])
	 */
	@Override
	public List<ReportPeriodDataModel> queryMachineFiles( QueryInfo[] queryInfos )
	{
		List<ReportPeriodDataModel> allMonFiles = new ArrayList<ReportPeriodDataModel>();
		// Filtered by queryInfos but not paged.
		genFileList(".tbj", queryInfos, allMonFiles);
		return allMonFiles;
	}

	/*
	 * (non-Javadoc) @see com.drametia.atom.service.inf.IReportPeriodService#queryMaterialFiles(com.drametia.hyplat.app.util.QueryInfo[])
	 */
	@Override
	public List<ReportPeriodDataModel> queryMaterialFiles( QueryInfo[] queryInfos )
	{
		List<ReportPeriodDataModel> allMonFiles = new ArrayList<ReportPeriodDataModel>();
		// Filtered, unpaged counterpart of queryMachineFiles, for .zhj files.
		genFileList(".zhj", queryInfos, allMonFiles);
		return allMonFiles;
	}
}
