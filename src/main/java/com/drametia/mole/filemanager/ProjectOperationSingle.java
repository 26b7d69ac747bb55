/*
 * Opens, loads, saves and closes cost projects held by ProjectHelper objects, showing progress
 * dialogs, confirmations and notifications around the helper calls. Load and the two save paths
 * run the helper work in a non-cancelable ProgressDialog. The runnable catches its own exceptions
 * and writes readable messages into a shared StringBuffer, which the caller reads after the dialog
 * returns to decide between throwing, notifying or returning false. save mutates the project
 * (quota IDs, content codes) before validating it. The showTipMsg field couples save to saveAll so
 * a batch save suppresses per-project messages.
 */
package com.drametia.mole.filemanager;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.logservice.AliLogService;
import com.drametia.mole.project.dialog.UnCalcItemDialog;
import com.drametia.mole.project.inf.IProjectOperation;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectoperate.RYJXXHelper;
import com.drametia.mole.project.util.AccessControlHandler;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.ui.PlatformUI;

public class ProjectOperationSingle implements IProjectOperation {

	@Override
	public boolean close(ProjectHelper helper) {
		// A helper with no project counts as already closed; read-only and writable projects both
		// go through closeProject.
		if (helper.getProject() == null) {
			return true;
		}
		if (helper.isReadOnly()) {
			closeProject(helper);
			return true;
		}
		return closeProject(helper);
	}

	/**
	 * Uses getProjectNoCreate so closing never builds a project just to discard it; the
	 * controlling and control-price flags are cleared before the project is detached from the
	 * helper.
	 */
	private boolean closeProject(ProjectHelper helper) {
		Project project = helper.getProjectNoCreate();
		if (project != null) {
			project.setInControlling(false);
			project.setControlPriceEditable(false);
			helper.setProject(null);
		}
		return true;
	}

	/**
	 * Closes in list order; if a close reported failure, only the helpers closed before it would
	 * be returned, otherwise the input list itself comes back.
	 */
	@Override
	public List<ProjectHelper> closeAll(List<ProjectHelper> helpers) {

		if (helpers.size() > 0) {
			List<ProjectHelper> result = new ArrayList<ProjectHelper>();
			for (int i = 0; i < helpers.size(); i++) {
				ProjectHelper helper = helpers.get(i);
				if (!closeProject(helper)) {
					return result;
				}
				result.add(helper);
			}
			return helpers;
		}
		return helpers;

	}

	@Override
	public Project load(ProjectHelper helper) throws RemoteBusinessException {
		ProgressDialog progress = new ProgressDialog(null, "读取工程中");
		progress.setCancelable(false);
		final ProjectHelper h = helper;
		// The buffer is the only channel from the runnable back to this method: any text in it
		// after run returns means the load failed.
		final StringBuffer sb = new StringBuffer();
		try {
			progress.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException {
					ProjectHelper ph = h;
					try {

						// This exception falls into the generic catch below, so the user sees the
						// format-error message rather than this text.
						if (ph == null) {
							throw new Exception("工程初始化错误");
						}
						// The helper reports into the dialog's monitor only while initProject
						// runs; it is switched back to a DefaultProgressTool afterwards so later
						// work does not write to the closed dialog.
						JobProgress jp = new JobProgress(monitor);
						jp.setMessage("读取中");
						ph.setProgressBar(jp);

						ph.initProject(true);
					} catch (RemoteBusinessException rbe) {
						sb.append(rbe.getMessage());
					} catch (BusinessException be) {
						sb.append(be.getMessage());
					} catch (IOException e) {
						// A disk-full IOException is recognised by substring and replaced with a
						// fixed message; any other IOException passes its localized text through.
						if (e.getLocalizedMessage().indexOf("磁盘空间不足") >= 0) {
							sb.append("磁盘空间不足，操作工程失败。");
						} else
							sb.append(e.getLocalizedMessage());
					} catch (Exception e) {
						sb.append("工程格式错误，加载工程失败。");
						e.printStackTrace();
					}
					ph.setProgressBar(new DefaultProgressTool());

				}
			});
		}

		catch (Exception e) {

		}

		// Failures are raised only after the dialog has finished, and a helper that still has no
		// project is treated as a parse failure.
		if (sb.length() > 0) {
			throw new RemoteBusinessException(sb.toString());

		}
		if (helper.getProject() == null) {
			throw new RemoteBusinessException("工程解析失败。");
		}

		// Reached only on a successful load: quota-limit notice first, then the open log entry.
		helper.getProject().getQuotaHelper().notifyQuotaLimit();
		addAliFileLog(helper.getProject(), "openFile");
		return helper.getProject();

	}

	/**
	 * Does nothing for a null project or when the log service is disabled; all values are sent as
	 * strings, so a quota count of 12 is sent as "12".
	 */
	private void addAliFileLog(Project project, String operation) {
		if (project == null) {
			return;
		}
		if (AliLogService.isEnable()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("costQuota", project.getCostQuotaName());
			params.put("calcType", project.getSurveyJJLX());
			params.put("quotaCnt", String.valueOf(project.getQuotaCnt()));
			AliLogService.getLogInstance().addOpLog(operation, params);
		}
	}

	@Override
	public boolean saveAsTemplate(final ProjectHelper helper,
			final String savePath) {
		// Refuses to save when there is no project or the user rejects the uncalculated-items
		// dialog.
		if (!checkB4Save(helper)) {
			return false;
		}
		ProgressDialog progress = new ProgressDialog(null, "保存模板中");
		progress.setCancelable(false);
		final StringBuffer sb = new StringBuffer();
		try {
			progress.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException {
					JobProgress jp = new JobProgress(monitor);
					jp.setMessage("保存中");
					helper.setProgressBar(jp);
					try {

						helper.saveAsTemplate(helper.getProject(), savePath);
					}

					catch (RemoteBusinessException rbe) {
						sb.append(rbe.getMessage());

					} catch (IOException e) {
						if (e.getLocalizedMessage().indexOf("磁盘空间不足") >= 0) {
							sb.append("磁盘空间不足，无法保存工程");
						} else
							sb.append(e.getLocalizedMessage());
					} catch (Exception e) {
						HyLogUtil.logError("保存工程模板失败，原因："
								+ e.getLocalizedMessage());
						// Unlike save, the generic failure message here carries the exception's
						// own text.
						sb.append("其他错误，无法保存工程，" + e.getLocalizedMessage());
					}

					helper.setProgressBar(new DefaultProgressTool());

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On failure a notification is followed by a dialog holding the collected messages.
		if (sb.length() > 0) {
			Notifier.notify(ShellUtils.getActiveShell(),
					NotificationType.ERROR, "保存", "模板文件"
							+ helper.getProject().getName() + "保存失败");
			DialogAssistant.openInfomation(sb.toString());
			return false;
		} else {
			Notifier.notify(ShellUtils.getActiveShell(),
					NotificationType.SUCCESS, "保存", "模版文件"
							+ helper.getProject().getName() + "保存成功!");
			return true;
		}

	}

	@Override
	public boolean save(final ProjectHelper helper) {
		final Project project = helper.getProject();
		if (!AccessControlHandler.handlerSave(project)) {
			// Names the owner who locked the project, falling back to the person's id when the
			// name is empty.
			SettingPerson person = project.getPerson();
			String name = person.getName();
			if (StringUtil.isStringEmptyOrNull(name)) {
				name = person.getId();
			}
			DialogAssistant.openInfomation(String.format(
					"该工程已被【%s】加密，您无法保存该工程。", name));
			return false;
		}

		// A true result means the project was handled as not belonging to this product, so saving
		// stops.
		if (AccessControlHandler.handleSaveNotDrametiaProject(project)) {
			return false;
		}
		if (!checkRYJXX(project)) {
			return false;
		}

		// Duplicate quota IDs and content codes are fixed before the uncalculated-items check, so
		// these changes stay even if the user then cancels.
		proQuotaIDDuplicate(project);
		this.procContentCode(project);
		final StringBuffer sb = new StringBuffer();
		// 保存前做校验，如果没有更多错误，再显示一个保存的进度条。
		try {
			if (!checkB4Save(helper)) {
				return false;
			}
		} catch (Error e) {
			doCriticalSave(helper, sb);
			e.printStackTrace();
			return false;
		}
		// Exceptions thrown inside the runnable land in sb; only failures of the dialog run itself
		// reach the catches below, which fall back to a direct save.
		try {
			ProgressDialog progress = new ProgressDialog(
					ShellUtils.getActiveShell(), "保存工程中");
			progress.setCancelable(false);
			final ProjectHelper h = helper;
			progress.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException {
					ProjectHelper ph = h;
					JobProgress jp = new JobProgress(monitor);
					jp.setMessage("保存中");
					ph.setProgressBar(jp);
					try {

						ph.save(true);

					} catch (RemoteBusinessException rbe) {
						sb.append(rbe.getMessage());
					} catch (IOException e) {
						if (e.getLocalizedMessage().indexOf("磁盘空间不足") >= 0) {
							sb.append("磁盘空间不足，无法保存工程");
						} else
							sb.append(e.getLocalizedMessage());
					} catch (Exception e) {
						e.printStackTrace();
						HyLogUtil.logError("保存工程失败，原因："
								+ e.getLocalizedMessage());
						sb.append("其他错误，无法保存工程");
					}

					ph.setProgressBar(new DefaultProgressTool());

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// 进度条执行异常时进行紧急保存
			doCriticalSave(helper, sb);

		} catch (Error e) {
			// 出现Error时进行紧急保存
			doCriticalSave(helper, sb);
		}

		// During saveAll this flag is false, so the result depends only on whether any error text
		// was collected, with no dialogs, notifications or log entry.
		if (!showTipMsg)// 标记位是否提示
		{
			if (sb.length() == 0) {
				return true;
			} else
				return false;
		}

		if (sb.length() > 0) {
			Notifier.notify(ShellUtils.getActiveShell(),
					NotificationType.ERROR, "保存", "工程文件" + project.getName()
							+ "保存失败");
			DialogAssistant.openInfomation(sb.toString());
			return false;
		} else {

			// The save log entry is written only on success with messages enabled.
			addAliFileLog(project, "saveFile");

			Notifier.notify(ShellUtils.getActiveShell(),
					NotificationType.SUCCESS, "保存", "工程文件" + project.getName()
							+ "保存成功!");
			return true;
		}
	}

	/**
	 * 检查软硬件信息是否为空
	 */
	protected boolean checkRYJXX(Project project) {
		// Only bidding projects are checked; a non-empty text lists the missing hardware and
		// software fields, and declining the confirmation aborts the save.
		if (project.isInBiding()) {
			String empty = RYJXXHelper.hasHardwareInfoEmpty();
			if (!StringUtil.isStringEmptyOrNull(empty)) {
				if (!DialogAssistant.openConfirm("【" + project.getName()
						+ "】项目以下软硬件信息为空：\n" + empty
						+ "\n如果该项目用于投标，可能引起废标，确定继续保存？")) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Contents are checked both directly under the project and under its material list.
	 */
	private void procContentCode(Project project) {
		List<Content> contents = project.getChildrenByClass(Content.class);
		for (Content content : contents) {
			checkContentCode(content);
		}
		MaterialList mateList = project.getMaterialList();
		List<Content> mateContents = mateList.getChildrenByClass(Content.class);
		for (Content content : mateContents) {
			checkContentCode(content);
		}
	}

	/**
	 * 校验内容代码，更新字段或删除无用的内容
	 */
	private void checkContentCode(Content content) {
		// A content with no material is removed from its owner when the owner is a BaseItem;
		// otherwise its codes are synced from the material.
		Material mate = content.getMaterial();
		if (mate == null) {
			IBaseItem owner = content.getOwner();
			if (owner instanceof BaseItem) {
				((BaseItem) owner).delete(content);

			}
			return;
		}
		content.syncCodeB4Save();
	}

	/**
	 * Saves on the calling thread with no progress dialog, mapping errors into sb the same way as
	 * the dialog path; the console line prints whether or not the save succeeded.
	 */
	protected void doCriticalSave(final ProjectHelper helper,
			final StringBuffer sb) {
		try {
			helper.save(true);
		} catch (RemoteBusinessException rbe) {
			sb.append(rbe.getMessage());
		} catch (IOException e) {
			if (e.getLocalizedMessage().indexOf("磁盘空间不足") >= 0) {
				sb.append("磁盘空间不足，无法保存工程");
			} else
				sb.append(e.getLocalizedMessage());
		} catch (Exception e) {
			HyLogUtil.logError("保存工程失败，原因："
					+ e.getLocalizedMessage());
			sb.append("其他错误，无法保存工程");
		}
		System.out.println("工程进度条保存异常,工程执行紧急保存");
	}

	@Override
	public boolean saveNewProjectFromTemp(ProjectHelper helper) {
		// The project is notified and recalculated before it is saved from the template; failures
		// are logged only and reported as false, with no dialog.
		Project project = helper.getProject();
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		project.calc();
		final StringBuffer sb = new StringBuffer();
		try {
			helper.saveProjectfromTemplate(false);
		} catch (RemoteBusinessException rbe) {
			sb.append(rbe.getMessage());
		} catch (IOException e) {
			if (e.getLocalizedMessage().indexOf("磁盘空间不足") >= 0) {
				sb.append("磁盘空间不足，无法保存工程");
			} else
				sb.append(e.getLocalizedMessage());
		} catch (Exception e) {
			HyLogUtil.logError("从工程模板新建保存失败，原因："
					+ e.getLocalizedMessage());
			sb.append("其他错误，无法保存工程");
		}
		if (sb.length() > 0) {
			return false;
		}
		return true;
	}

	/**
	 * The first quota keeps its ID and each later duplicate gets fresh IDs until one is unused;
	 * with IDs 5, 7, 5, the third quota would take genUniqueID's value, say 9, and material
	 * quantities are then recounted because hasSame is true.
	 */
	private void proQuotaIDDuplicate(Project project) {
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}
		Set<Long> ids = new HashSet<Long>();
		boolean hasSame = false;
		for (Quota quota : quotas) {
			long qID = quota.getId();
			while (true) {
				if (ids.contains(qID)) {
					qID = project.genUniqueID();
					hasSame = true;
				} else {
					break;
				}
			}
			ids.add(qID);
			quota.setId(qID);
		}
		if (!hasSame) {
			return;
		}
		project.getMaterialList().reStatisticMateQty();
	}

	/**
	 * 在保存之前进行校验
	 * */
	private boolean checkB4Save(final ProjectHelper helper) {
		// Validation fails for a missing helper or project; otherwise the user must accept the
		// list of uncalculated items with OK.
		if (helper == null || helper.getProject() == null) {
			return false;
		}
		List<CostItem> allUncalcItems = new ArrayList<CostItem>();
		getAllUncalcItems(helper.getProject(), allUncalcItems);
		if (allUncalcItems != null && !allUncalcItems.isEmpty()) {
			// 如果弹出框为否的时候
			UnCalcItemDialog unCalcItemDialog = new UnCalcItemDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell(), allUncalcItems, helper.getProject()
							.getName());
			if (unCalcItemDialog.open() != Window.OK) {
				return false;
			}
		}
		return true;
	}

	// 标记位控制应该显示信息
	private boolean showTipMsg = true;

	/**
	 * Clears showTipMsg so each save stays silent, skips null and read-only helpers, stops at the
	 * first failed save after restoring the flag, and shows one batch success notice at the end.
	 */
	@Override
	public boolean saveAll(List<ProjectHelper> helpers)
			throws RemoteBusinessException {
		if (helpers.isEmpty()) {
			return true;
		}
		Iterator<?> it = helpers.iterator();

		showTipMsg = false;// 阻止显示信息
		while (it.hasNext()) {
			ProjectHelper ph = (ProjectHelper) it.next();
			if (ph != null) {
				if (!ph.isReadOnly()) {
					if (!save(ph)) {
						showTipMsg = true;
						return false;// 如果其中一个工程保存失败，就停止
					}
				}
			}
		}
		Notifier.notify(ShellUtils.getActiveShell(), NotificationType.SUCCESS,
				"保存", "批量保存工程文件成功!");
		showTipMsg = true;// 执行结束允许显示信息
		return true;
	}

	/**
	 * Adds this item's uncalculated entries before looking at children; the 20-item limit only
	 * stops descent, so siblings still add theirs and the list can exceed 20: with 19 collected, a
	 * child adding 3 gives 22, then its children are skipped.
	 */
	private void getAllUncalcItems(CostItem ci, List<CostItem> result) {

		ci.addUnCalcItem(result);
		if (ci.getChildren() == null || ci.getChildren().isEmpty())
			return;

		if (result.size() >= 20)
			return;
		// Every child is cast to CostItem, so the tree is expected to hold only cost items.
		for (BaseItem bi : ci.getChildren()) {
			CostItem cItem = (CostItem) bi;
			getAllUncalcItems(cItem, result);
		}

	}
}
