/*
 * Exports a project as an XML tender list. For bid-quote exports, run first checks the system
 * clock and hardware info, then appends a fresh hardware-info record. export chooses a file name,
 * writes and validates the XML inside a non-cancelable progress dialog, and reports the outcome.
 * Errors from the worker come back through an OperationError holder. run's finally block restores
 * the previous hardware records and the merge setting, so the appended record exists only while
 * the export runs.
 */
package com.drametia.mole.bid.ui;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfo;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.bid.BidXMLUtil;
import com.drametia.mole.bid.util.ExportXmlUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.project.projectoperate.RYJXXHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ConvertConfig.BidListType;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.DateUtil;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * <p>
 * 招标清单导出
 * </p>
 */

public class BidListExportAction {
    /**
     * Supplies the list type and the export flags. The worker reads the same instance.
     */
    private ConvertConfig config;
    public BidListExportAction(ConvertConfig config) {
        this.config = config;
    }
    public String run(final Project project, String filename) {
        if (project == null) {
            return null;
        }
        // Keeps the value returned here so finally can hand it to restoreIsMergeInExportXml on
        // every path out of run.
        boolean isMerge = ExportXmlUtil.initIsMergeInExportXml();
        List<RYJInfoItem> oldItems = null;
        try {
            if (config.getBidListingType() == BidListType.BIDLIST_TYPE) {
            	//检测操作系统时间是否早于固化时间，如果可能影响投标，则需要提示用户；
            	if (!chkSystemTime(project.getRYJInfo()) && DialogAssistant.openQuestion("当前操作系统时间早于固化时间，可能影响投标，是否继续导出?") != 0) {
            		return null;
            	}
            	
            	String empty = RYJXXHelper.hasHardwareInfoEmpty();
            	if (!StringUtil.isStringEmptyOrNull(empty) && DialogAssistant.openQuestion(empty+"\n硬件信息为空可能引起废标，仍然继续导出？") != 0) {
            		return null;
            	}
            	
                RYJInfoItem currnetItem = RYJXXHelper.genRYJInfoItem(project);
                // The existing records are copied before the new one is added. oldItems stays null
                // for other list types, so finally restores records only when one was appended.
                oldItems = new ArrayList<RYJInfoItem>(project.getRYJInfo().cloneItems());
                project.getRYJInfo().addItem(currnetItem);
            }
            return export(project, filename);
        } finally {
            if (oldItems != null) {
                project.getRYJInfo().replaceInfoItmes(oldItems);
            }
            ExportXmlUtil.restoreIsMergeInExportXml(isMerge);
        }
    }

	/**
     * 将最新的硬件信息记录写入工程时，需要检查当前系统时间早于项目的固化时间，
     */
    private boolean chkSystemTime(RYJInfo ryjInfo) {
    	// Returns true (clock acceptable) when there are no records, or when the latest record has
    	// no fixed time.
    	if (ryjInfo.isEmpty()) {
    		return true;
    	}
    	List<RYJInfoItem> infoItems = ryjInfo.getInfoItems();
    	RYJInfoItem notLastItem = infoItems.get(infoItems.size()-1);
    	String ghSJ = notLastItem.getGhSJ();
    	if (StringUtil.isStringEmptyOrNull(ghSJ)) {
    		return true;
    	}
    	// The fixed time may hold several comma-separated stamps. Each is compared as plain text
    	// against the current time in yyyyMMddHHmmss form, and any stamp that sorts after it
    	// returns false.
    	String[] ghTimes = ghSJ.split("\\,");
    	
    	String date = DateUtil.formatDate(new Date(), "yyyyMMddHHmmss");
    	for (String ghTime : ghTimes) {
    		if (ghTime.compareTo(date) > 0) {
    			return false;
    		}
    	}
    	
    	
		return true;
	}

	private String export(final Project project, String mfilename) {
        FileDialog fileDialog = openFileDialog(project, config.getBidListingType());
        final String fileName;
        // A passed-in file name skips the save prompt. The dialog is still built, because it
        // carries the suggested name when prompting.
        if (StringUtil.isStringEmptyOrNull(mfilename)){
        	fileName = fileDialog.open();
        }else{
        	fileName = mfilename;
        }
        if (fileName == null) {
            return null;
        }

        final BidProjectHelper helper = new BidProjectHelper();
        final OperationError error = new OperationError();
        ProgressDialog progress = new ProgressDialog(null, "导出XML招投标清单");
        progress.setCancelable(false);
        // These settings on the shared static bidprojectCtrl are set before the worker starts, so
        // the export uses this config's quota flags.
        BidProjectHelper.bidprojectCtrl.setExportQuota(config.isExportQuota());
        BidProjectHelper.bidprojectCtrl.setWithCode(config.isWithQuotaCode());
        try {
			// The run is forked and cannot be cancelled. The runnable cannot assign locals, so it
			// reports through the final error holder.
			progress.run(true, false, new IRunnableWithProgress(){

				@Override
				public void run(IProgressMonitor monitor) {
					try {
						monitor.beginTask("导出中", -1);
						boolean result = helper.exportBidList(project, fileName, config);
						BidXMLUtil bidXMLUtil = new BidXMLUtil(fileName);
						// A non-empty validation message marks the error as one to show the user.
						// A false export result only sets a message, which still counts as an
						// error.
						String message = bidXMLUtil.exportFileValid();
						if(!StringUtil.isEmpty(message)){
							error.setShowMessage(true);
							error.setMessage(message);
						}
						if(!result){
							error.setMessage("fail");
						}
						// The activation code is consumed even when validation returned a message,
						// as long as no IOException was thrown first.
						project.getActCodeMgr().useActCode();
					} catch (IOException e) {
						error.setMessage(e.toString());
					}
				}
				
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			error.setMessage(String.valueOf(e.getTargetException()));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        // Any non-null message means failure. A message marked for display is shown as is;
        // otherwise a generic notice names the file. Either way null is returned.
        if (error.hasError()) {
        	if(error.isShowMessage()){
        		DialogAssistant.openInfomation(error.getMessage());
        	}else{
        		DialogAssistant.openInfomation(String.format("选定文件：\n%s\n无法导出", fileName));
        	}
            return null;
        }
        
		// When isAfterCostQuotaYear with 2017 is true, the bid-info dialog opens with the list
		// type, file and FBJ flag instead of a plain success note.
		if (CostQuotaUtil.isAfterCostQuotaYear(project, 2017)) {
			new ExportBidInfoDialog(ShellUtils.getActiveShell(), project,
					config.getBidListingType(), fileName, config.isExportFBJ())
					.open();
		} else {
			DialogAssistant.openInfomation(String.format("已成功导出：%s。",
					fileName));
		}
		return fileName;
    }

    private FileDialog openFileDialog(Project project, BidListType bidListType) {
        FileDialog fileDialog = new FileDialog(ShellUtils.getActiveShell(),
                SWT.SAVE);
        fileDialog.setText("导出XML招投标清单");
        fileDialog.setFilterExtensions(new String[] { "*.xml" });
        fileDialog.setFilterNames(new String[] { "XML招投标清单(*.xml)" });
        // The suggested name is the project name plus a suffix for the list type. Any other type
        // leaves the name unset.
        switch (bidListType) {
        case INVITEBIDLIST_TYPE:
            fileDialog.setFileName(project.getName() + "（招标清单）" + ".xml");
            break;
        case CTRLLIST_TYPE:
            fileDialog.setFileName(project.getName() + "（招标控制价）" + ".xml");
            break;
        case BIDLIST_TYPE:
            fileDialog.setFileName(project.getName() + "（投标报价）" + ".xml");
            break;
        }
        fileDialog.setOverwrite(true);
        return fileDialog;
    }

    /**
     * Only a non-null message decides failure. isShowMessage chooses between showing that message
     * and a generic notice.
     */
    private static class OperationError {
        private boolean isShowMessage;
        private String message;

        public OperationError() {
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public boolean hasError() {
            if (this.message != null) {
                return true;
            } else {
                return false;
            }
        }

        public String getMessage() {
            return message;
        }

		public boolean isShowMessage() {
			return isShowMessage;
		}

		public void setShowMessage(boolean isShowMessage) {
			this.isShowMessage = isShowMessage;
		}
        
    }

}
