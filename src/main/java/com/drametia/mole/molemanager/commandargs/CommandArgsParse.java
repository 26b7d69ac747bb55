/*
 * Turns launch or forwarded command-line arguments into file actions in the running application.
 * procParamStr first fills the static fields from the arguments, then runs the chosen action on
 * the SWT thread, which reads those fields and resets the paths afterwards. procEncodeParamStr
 * decodes a packed parameter string into the same path, or only brings the main window forward.
 * parseAppInfoArg is a separate startup pass that stores the application type, dev mode and ports
 * in ApplicationInfo; parseAppOptArgs later reads that type to set the software ID.
 */
package com.drametia.mole.molemanager.commandargs;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.comm.mainapp.MainAppType;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.file.AppArgsUtil;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.molemanager.filemanage.action.NewProjectByProjectPathAction;
import com.drametia.mole.molemanager.ui.action.NewFileAction;
import com.drametia.mole.molemanager.ui.action.OpenFileAction;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.platform.PlatFormUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * 进程参数:
 * 
 * -OPT 操作: "OPEN":打开文件,"NEW":新建文件
 * 
 * -AUDIT 打开文件类型
 * 
 * -FILEPATH 参数一：文件路径
 * 
 * -TFILEPATH 参数二：工程路径
 */
public class CommandArgsParse {

	/**
	 * Value of -AUDIT, passed to OpenFileAction; fastjson getIntValue gives 0 when the key is
	 * absent.
	 */
	private static int auditType = 0;
	private static String fileName = "";
	private static String handleType = "";
	/**
	 * Value of -TFILEPATH after decoding; when it is empty, a NEW request creates a plain file
	 * instead of a project.
	 */
	private static String projectPath = "";

	public static void procParamStr(final Display currentDisplay, String[] curArgs) {
		// 解析参数初始值
		parseAppOptArgs(curArgs);
		// 处理参数
		procAppArgs(currentDisplay);
	}

	/**
	 * 处理接收过来的参数(多开,激活,等操作)
	 * 
	 * @param currentDisplay
	 * @param encodeParamStr
	 */
	public static void procEncodeParamStr(final Display currentDisplay, String encodeParamStr) {
		// Strings that PlatFormUtil does not recognise as packed invoke parameters carry no file
		// request.
		if (PlatFormUtil.isInvokeParam(encodeParamStr)) {
			String[] params = PlatFormUtil.decodeParam(encodeParamStr);
			procParamStr(currentDisplay, params);
		} else {
			// 非调用参数时只激活主窗口
			currentDisplay.asyncExec(new Runnable() {
				@Override
				public void run() {
					ShellUtils.activeNMaxAppShell();
				}
			});
		}
	}

	private static void procAppArgs(final Display currentDisplay) {
		// syncExec blocks the calling thread until the action finishes, so a caller that feeds
		// requests one by one never starts the next parse while this action still reads the shared
		// fields.
		currentDisplay.syncExec(new Runnable() {

			@Override
			public void run() {
				ShellUtils.activeNMaxAppShell();
				// Any -OPT value other than NEW or OPEN only activates the main shell.
				switch (handleType) {
					case "NEW" : {
						if (StringUtil.isEmpty(projectPath)) {
							NewFileAction newFileAction = new NewFileAction(fileName);
							newFileAction.run();
							return;
						} else {
							new NewProjectByProjectPathAction(fileName, projectPath).run();
						}
					}
						break;
					case "OPEN" : {
						OpenFileAction fileAction = new OpenFileAction(fileName, false, auditType, false);
						fileAction.run();
					}
						break;
					default :
						break;
				}
				// Paths are reset after the action so a later request that omits them does not
				// reuse the previous file.
				fileName = "";
				projectPath = "";
			}
		});
	}

	private static void parseAppOptArgs(String[] args) {
		// fileName and handleType are cleared before the early returns; on empty input the other
		// fields keep their previous values.
		fileName = "";
		handleType = "";
		if (CollectionUtil.isEmpty(args)) {
			return;
		}

		List<String> argList = CollectionUtil.asList(args);
		// 去除平台参数
		PlatFormUtil.removepPlatFormCmdArgs(argList);
		if (CollectionUtil.isEmpty(argList)) {
			return;
		}

		// Platform arguments are removed first, so only the application's own -KEY options reach
		// this map.
		JSONObject jsParam = AppArgsUtil.processCommandLine(argList);
		HyLogUtil.logInfo("args" + jsParam.toString());
		// "OPEN":打开文件,"NEW":新建文件
		handleType = StringUtil.getStringWhetherNull(jsParam.getString("-OPT"));
		// project file
		fileName = jsParam.getString("-FILEPATH");
		if (!StringUtil.isStringEmptyOrNull(fileName)) {
			// Both paths arrive encoded and are decoded only when present; a missing key stays
			// null.
			fileName = PlatFormUtil.decodeParamStr(fileName);
		}
		HyLogUtil.logInfo("FILEPATH：" + fileName);
		// project path
		projectPath = jsParam.getString("-TFILEPATH");
		if (!StringUtil.isStringEmptyOrNull(projectPath)) {
			projectPath = PlatFormUtil.decodeParamStr(projectPath);
		}
		HyLogUtil.logInfo("TMPFILEPATH：" + projectPath);
		auditType = jsParam.getIntValue("-AUDIT");

		// 设置产品ID
		ApplicationInfo.fetchAppVersoin()
				.setSoftwareID(MainAppType.getMainAppType(ApplicationInfo.ApplicationType).getId());
	}

	/**
	 * Sets dev mode whenever "-hdev" appears in the raw arguments, even when the method then
	 * returns false. -AT is stored as the application type and name, 0 when absent. It returns
	 * true only when both -HP and -AP are present: -AP is read only after -HP, so -AP alone sets
	 * no port and gives false.
	 */
	public static boolean parseAppInfoArg(String[] args) {
		if (CollectionUtil.isEmpty(args)) {
			return false;
		}

		for (String arg : args) {
			if (StringUtil.sameStr(arg, "-hdev")) {
				ApplicationInfo.setDevModel(true);
			}
		}

		List<String> argList = CollectionUtil.asList(args);
		// 去除平台参数
		PlatFormUtil.removepPlatFormCmdArgs(argList);
		if (CollectionUtil.isEmpty(argList)) {
			return false;
		}

		// 获取相关的参数
		JSONObject jsParam = AppArgsUtil.processCommandLine(argList);

		// 软件类型
		int appType = jsParam.getIntValue("-AT");
		ApplicationInfo.ApplicationType = appType;
		ApplicationInfo.ApplicationName = MainAppType.getNameByType(appType);
		if (appType == 2) {
			ApplicationInfo.isTBVersion = true;
		}
		Integer h2Port = jsParam.getInteger("-HP");
		if (h2Port != null) {
			ApplicationInfo.setH2Port(h2Port);
			HyLogUtil.logInfo(jsParam.getString("-OPT") + "命令H2端口为：" + ApplicationInfo.getH2Port());

			Integer port = jsParam.getInteger("-AP");
			if (port != null) {
				ApplicationInfo.setPort(port);
				HyLogUtil.logInfo(jsParam.getString("-OPT") + "命令工作台端口为：" + ApplicationInfo.getPort());
				return true;
			}
		}

		return false;
	}
}
