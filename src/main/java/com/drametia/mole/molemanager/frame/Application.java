/*
 * Boots the RCP application and allows only one running instance per install folder. start() first
 * sets logging properties. It then takes a JUnique lock named by the workbench path. A second
 * launch sends its encoded command-line arguments to the lock holder and exits. The lock holder
 * sets up SWT, font, product, app-type and communication settings. It queues the arguments on
 * CommHandlerMQ, points the instance location at the workspace folder, clears old metadata and
 * runs the workbench. Later launches add their arguments to that same queue through the lock's
 * message handler.
 */
package com.drametia.mole.molemanager.frame;

import com.drametia.atom.comm.mainapp.MainAppType;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.application.VersionInfo;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.molemanager.commandargs.CommandArgsParse;
import com.drametia.mole.molemanager.communicate.CommHandlerMQ;
import com.drametia.mole.molemanager.util.RegistCalcListener;
import com.drametia.mole.molemanager.util.RemoveCommandPrjListener;
import com.drametia.mole.project.projectmanager.IPrjEventListener;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.sec.aes.cipher.Base64Utils;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.platform.PlatFormUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;
import it.sauronsoftware.junique.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication {

	/**
	 * Resolved against the workbench path, so only this folder inside the workspace is cleaned at
	 * startup.
	 */
	private static final String metaFile = "workspace/.metadata";

	/**
	 * Called after setWorkspacePath and before the display and workbench exist, so the metadata
	 * folder is cleared before the workbench opens it.
	 */
	private void deletemetaFile() {
		String rootFile = PlatFormUtil.getWorkBenchPath();

		File f = new File(rootFile, metaFile);
		if (f.exists() && f.isDirectory()) {
			FileUtil.deleteFolder(f.getPath(), ".log");
		}

	}

	/**
	 * Must run before PlatformUI.createDisplay loads SWT. On Linux with os.arch "amd64", this
	 * looks for lib/swt/Linux/amd64 under the workbench path. If that folder is absent or the
	 * lookup throws, swt.library.path is left unset.
	 */
	private void decideSWTLib() {

		String operatingSystem = System.getProperty("os.name");
		String architecture = System.getProperty("os.arch");

		if (operatingSystem.contains("Linux")) {
			try {
				String curDir = SystemPathInfo.getWorkBenchPath();

				File libDir = new File(curDir, "lib" + File.separator + "swt" + File.separator + "Linux"
						+ File.separator + architecture);
				if (libDir.exists()) {
					System.setProperty("swt.library.path", libDir.getPath());
				}
			} catch (Exception e) {

			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.
	 * IApplicationContext)
	 */
	public Object start(IApplicationContext context) {

		// 设置日志路径
		configLogPath();

		HyLogUtil.logInfo("app look workspace by junique");
		// 当前剖析工作路径已经存在，则发送数据过去
		if (!lockInstallWorkPath()) {
			return IApplication.EXIT_OK;
		}
		HyLogUtil.logInfo("app config swtlib");
		// 决定SWT的动态库
		decideSWTLib();

		// 设置默认字体
		setDefFont();

		HyLogUtil.logInfo("app read def product info");
		// 读取默认产品信息
		readDefProductInfo();

		HyLogUtil.logInfo("app init apptype");
		// 初始化应用类型
		MainAppType.init(SystemPathInfo.getWorkBenchPath());

		// 配置通讯信息
		configComm();

		String[] args = Platform.getCommandLineArgs();
		HyLogUtil.logInfo("app parse args port info");
		// If the arguments don't parse, a normal launch ends here with EXIT_OK; only dev mode goes
		// on without them.
		if (!CommandArgsParse.parseAppInfoArg(args)) {
			HyLogUtil.logInfo("app not port info");
			// 开发模式时继续运行
			if (!ApplicationInfo.isDevModel()) {
				return IApplication.EXIT_OK;
			}
		}

		// 放入参数

		HyLogUtil.logInfo("app add args 2 queue args" + StringUtil.join(args));
		// The first launch queues its raw argument array here. Arguments from later launches reach
		// the same queue as encoded strings through the handler in lockInstallWorkPath.
		CommHandlerMQ.getMQ().add(args);

		HyLogUtil.logInfo("app set workspace");
		// 设置工作空间
		setWorkspacePath();

		HyLogUtil.logInfo("app del metafile");
		deletemetaFile();

		HyLogUtil.logInfo("app read software info");
		// 读取软件的信息
		ApplicationInfo.fetchAppVersoin();

		// Create the display
		Display display = PlatformUI.createDisplay();
		// The finally block disposes the display on every exit path, including when the workbench
		// throws.
		try {

			// Listeners are added before the workbench runs, so project events raised during
			// startup reach them.
			ProjectHelperManager.getInstance().addListeners(
					new IPrjEventListener[] { new RegistCalcListener(), new RemoveCommandPrjListener() });

			// Create and run the workbench
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor(context));

			// A workbench restart request is passed back to the launcher as EXIT_RESTART, and any
			// other code becomes EXIT_OK.
			if (returnCode == PlatformUI.RETURN_RESTART) {
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
		} finally {
			if (display != null)
				display.dispose();
		}
	}

	/**
	 * 配置通讯信息
	 */
	private void configComm() {
		VersionInfo appVersion = ApplicationInfo.fetchAppVersoin();
		String build = appVersion.getBuild();
		String version = appVersion.getVersion();
		build = StringUtil.fillRightString(build, '0', 8);
		version = StringUtil.fillRightString(version, '.', 8);

		try {
			// The padded version's first 8 characters are repeated to give a 16-character string,
			// which is then Base64-encoded. If the version is still shorter than 8 characters,
			// substring throws and the catch only prints the trace.
			String value = Base64Utils.encodeStr(version.substring(0, 8) + version.substring(0, 8));
			String comInfo = "S@S@".substring(2, 3) + "121MS@#$32".substring(3, 5) + "234@D#SFSDF".substring(4, 5);
			// The property name is assembled from substrings of literals, and the encoded value is
			// stored under it.
			System.setProperty(comInfo, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置默认字体
	 */
	private void setDefFont() {
		File fontFile = new File(SystemPathInfo.getWorkBenchPath(), "font" + File.separator + "simsun.ttf");
		if (fontFile.exists()) {
			System.setProperty("default.font.path", fontFile.getPath());
		}
	}

	/**
	 * 从文件中读取默认产品信息
	 */
	private void readDefProductInfo() {
		Properties properties = new Properties();
		try {
			// The resource is resolved relative to this class's package. Only IOException is
			// handled, which leaves the defaults unchanged.
			properties.load(this.getClass().getResourceAsStream("default_product.properties"));

			ApplicationInfo.ApplicationName = properties.getProperty("name");
			ApplicationInfo.ApplicationType = Integer.valueOf(properties.getProperty("type"));
			ApplicationInfo.fetchAppVersoin().setSoftwareID(properties.getProperty("id"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置工作路径
	 */
	private void setWorkspacePath() {
		// Sets the instance location to the workspace folder under the workbench path without
		// locking it. Location.set throws IllegalStateException if the location is already set;
		// that case is only logged.
		Location location = Platform.getInstanceLocation();
		File f = new File(PlatFormUtil.getWorkBenchPath(), "workspace");

		try {
			location.set(new URL("file", null, f.toString()), false);
		} catch (IllegalStateException e) {
			HyLogUtil.logError(e.getMessage());
		} catch (MalformedURLException e) {
			HyLogUtil.logError(e.getMessage());
		} catch (IOException e) {
			HyLogUtil.logError(e.getMessage());
		}
	}

	/**
	 * 配置日志路径
	 */
	private void configLogPath() {
		// Runs before anything else logs, so log4j and java.util.logging pick up these properties.
		// user.dir is also moved to the workbench path.
		System.setProperty("user.dir", PlatFormUtil.getWorkBenchPath());
		System.setProperty("LOGPATH", PlatFormUtil.getWorkBenchPath());

		String logConfigPath = new File(FileUtil.build(SystemPathInfo.getWorkBenchPath(), new String[] { "Hylog" }),
				"log4j.properties").getPath();

		// Makes the URL start with a separator. With "\" as separator,
		// "C:\app\Hylog\log4j.properties" becomes "file:\C:\app\Hylog\log4j.properties".
		if (!logConfigPath.startsWith(File.separator)) {
			logConfigPath = File.separator + logConfigPath;
		}

		logConfigPath = "file:" + logConfigPath;

		// 设置log4j
		System.setProperty("log4j.configuration", logConfigPath);

		// 配置java日志的配置文件
		System.setProperty("java.util.logging.config.file", new File(FileUtil.build(
				SystemPathInfo.getWorkBenchPath(), new String[] { "Hylog" }), "sLog.properties").getPath());
	}

	/**
	 * 锁实例安装目录
	 */
	private boolean lockInstallWorkPath() {
		try {
			// The handler runs in the lock-holding process once per message from a later launch.
			// It queues that launch's argument string and answers "ok".
			JUnique.acquireLock(PlatFormUtil.getWorkBenchPath(), new MessageHandler() {
				public String handle(String fileName) {

					CommHandlerMQ.getMQ().add(fileName);
					return "ok";
				}
			});

		} catch (AlreadyLockedException e) {
			// The arguments are encoded into one string so they can travel as a single JUnique
			// message.
			String argStr = PlatFormUtil.encodeParam(Platform.getCommandLineArgs());

			HyLogUtil.logInfo("传入的参数是fileName：" + argStr);
			JUnique.sendMessage(PlatFormUtil.getWorkBenchPath(), argStr);
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
		// When there is no workbench, nothing is closed.
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null)
			return;
		final Display display = workbench.getDisplay();
		// The workbench is closed on the UI thread through syncExec; the isDisposed check skips
		// the close once the display has gone.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}
}
