/*
 * Drives startup and shutdown of the main workbench window. The constructor loads option and
 * condition lists into SystemOption and SystemCondition, puts a LocalServiceStrategy on
 * ServiceFactory and registers services, starts the shared-memory editor server and reports its
 * port, then may switch off the cloud extension. preWindowOpen applies display settings and sizes
 * the window, and postWindowOpen prepares menus, logs in and starts the MQ and heartbeat threads.
 * postWindowClose stops the threads and servers and closes the database files, guarded by a flag
 * so it runs once.
 */
package com.drametia.mole.molemanager.frame;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.comm.util.ServiceUtils;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.application.VersionInfo;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.CondSetList;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.core.init.AtomPlugin;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.ConcreteAdjustDealer;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.cost.extend.chapter.ChapterManager;
import com.drametia.atom.cost.extend.option.SystemCondition;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.impl.ExpandServiceImpl;
import com.drametia.atom.service.impl.PPJInfoServiceImpl;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.service.inf.IExpandService;
import com.drametia.atom.service.inf.IProjectOptService;
import com.drametia.atom.shell.project.intf.ProjectExtendUtil;
import com.drametia.atom.shell.service.MqdProjectOptService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.specialchar.SpecialCharServiceImpl;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.basic.ui.widget.inject.HControlObjectSupplier;
import com.drametia.basic.ui.widget.inject.IHInjectProvider;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.basic.ui.workbench.ViewInternalUtil;
import com.drametia.logservice.AliLogService;
import com.drametia.mole.molemanager.ConnectHeartBeat;
import com.drametia.mole.molemanager.DefaultPSServiceImpl;
import com.drametia.mole.molemanager.PrivilegeClient;
import com.drametia.mole.molemanager.communicate.CommHandlerMQ;
import com.drametia.mole.molemanager.frame.addon.GridUIProviderImpl;
import com.drametia.mole.molemanager.frame.inject.ProjectTreeInjectProvider;
import com.drametia.mole.molemanager.frame.inject.ServiceFactoryInjectProvider;
import com.drametia.mole.molemanager.util.ProjectCommandKeyFetcher;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.query.comm.ConnectionManager;
import com.drametia.mole.query.comm.LocalServiceStrategy;
import com.drametia.mole.query.db4o.impl.Db4oConnectionPool;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.sharememeory.SMServer;
import com.drametia.support.sharememeory.service.SMServiceFactory;
import com.drametia.support.tools.CollectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.WWinPluginAction;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * 应用程序工作区窗口支持
 */
public class ApplicationWorkbenchWindowAdvisor extends
		WorkbenchWindowAdvisor {
	/**
	 * Launcher context kept from construction so preWindowOpen can call applicationRunning on it.
	 */
	private IApplicationContext context;
	/**
	 * Created in doServiceConfig and handed to the service strategy; postWindowClose closes all
	 * its connections.
	 */
	private ConnectionManager manager;
	/**
	 * Shared-memory server started in startEditorServer; its listened port becomes
	 * ApplicationInfo.ApplicationPort, and postWindowClose stops it.
	 */
	private SMServer editorSvr;

	/**
	 * Steps run in a fixed order: startEditorServer registers the PrivilegeClient as
	 * IPrivilegeService, and procCloudService then asks ServiceFactory for that same service.
	 * Running procCloudService earlier would query a service not yet registered.
	 */
	public ApplicationWorkbenchWindowAdvisor(IApplicationContext appContext,
			IWorkbenchWindowConfigurer configurer) {
		super(configurer);
        this.context = appContext;
        HyLogUtil.logInfo("awwa init app param");
        initParam();
        HyLogUtil.logInfo("awwa regist service 2 servicefactory");
        doServiceConfig();
        HyLogUtil.logInfo("awwa regist externalService");
        ServiceUtils.registerServices();
        HyLogUtil.logInfo("awwa init composite inject");
        HControlObjectSupplier.addInjectProvider(new IHInjectProvider[]{
        		new ProjectTreeInjectProvider(),
        		new ServiceFactoryInjectProvider()});
        HyLogUtil.logInfo("awwa start editor server");
        boolean result =  startEditorServer();
        // If the port cannot be reported, the auth info needed by later connections cannot be
        // fetched, so all Db4o files are closed and the JVM exits with status 0 before any window
        // opens.
        if(!result){
        	//监听启动失败直接退出，不能获取后续连接服务认证信息
        	HyLogUtil.logInfo("awwa start editor server failure,can't fetch auth info");
        	Db4oConnectionPool.closeAllDB();
			System.exit(0);
        }
        HyLogUtil.logInfo("awwa congfig hycloud");
        procCloudService();
        ServiceFactory.addSMServices();
	}
	
	/**
	 * The manager is initialized before the strategy receives it, and the strategy is set on
	 * ServiceFactory before the three service registrations.
	 */
	private void doServiceConfig(){
		 HyLogUtil.logInfo("awwa create connection manager");
		 manager = new ConnectionManager();
		 HyLogUtil.logInfo("awwa initial connection manager");
		 manager.initialize();
		 LocalServiceStrategy strategy = new LocalServiceStrategy();
		 HyLogUtil.logInfo("awwa connection 2 Strategy");
		 strategy.setConnectionManager(manager);
		 HyLogUtil.logInfo("awwa set strategy 2 servicefactor");
		 ServiceFactory.setServiceStrategy(strategy);
		 HyLogUtil.logInfo("awwa regist service");
		 ServiceFactory.registerService(IExpandService.class, new ExpandServiceImpl());
		 ServiceFactory.registerService(IProjectOptService.class,new MqdProjectOptService());
		 ServiceFactory.registerService(IProgressSettlementService.class, new DefaultPSServiceImpl());
	}
	
	/**
	 * Five option or condition sources are read in turn. A missing file, a null result or an
	 * IOException only skips that source: the exception is printed and loading carries on with the
	 * next one.
	 */
	private void initParam(){
		OptionList options = getProjectBriefOptions();
		if(options != null){
			SystemOption.addOptionList("工程信息", options);
		}
		try {
			options = (OptionList) PersistentUtil.loadFromXML(
					ResourceManager.getFileAsInputStream("option/Options.xml"));
			if(options != null){
				SystemOption.addOptionList("概况信息", options);
				
				//初始化单位同步映射
				UnitSyncUtil.initMappings(options);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// ProjectInfo.xml is optional: it is read from the system data folder only if it
			// exists.
			File file = new File(SystemPathInfo.getSystemDataFilePath() + File.separator + "ProjectInfo.xml");
			if(file.exists()){
				options = (OptionList) PersistentUtil.loadFromXML(new FileInputStream(file));
				if(options != null)
					SystemOption.addOptionList("默认工程信息", options);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The concrete condition set and the concrete option list are registered under the same
		// key string, one in SystemCondition and one in SystemOption.
		CondSetList conCreteCondSetList = getConcreteCond();
		if(conCreteCondSetList != null)
			SystemCondition.addConditionSetList("砼换算", conCreteCondSetList);
		
		OptionList conCreteOptionList = getConcreteOption();
		if(conCreteOptionList != null)
			SystemOption.addOptionList("砼换算", conCreteOptionList);
		
		// ConcreteAdjustDealer receives both lists even when either one is null because its file
		// failed to load.
		ConcreteAdjustDealer.initConcreteAdjust(conCreteCondSetList, conCreteOptionList);
		
		GlobalParams.setErpVisible();
		// initTaxOptions registers the tax list itself, so its return value is not needed here.
		initTaxOptions();
	}
	
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }
    
    /**
     * doAppConfig runs first so the undo limit, theme colour, grid UI provider and special-char
     * database path are in place before any window controls are built.
     */
    public void preWindowOpen() {
    	HyLogUtil.logInfo("awwa do app config");
    	doAppConfig();
    	
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        // This initial size of 1024x768 is also what configShell uses to centre the shell.
        configurer.setInitialSize(new Point(1024, 768));
        configurer.setShowMenuBar(true);
        configurer.setShowCoolBar(true);
        configurer.setShowPerspectiveBar(true);
        configurer.setShowStatusLine(true);
        configurer.setShowProgressIndicator(false);
       
        HyLogUtil.logInfo("awwa load chaptermanager");
    	ChapterManager.getInstance().loadProperties();
    	
    	// Tells the Equinox launcher that the application is now running, which normally takes
    	// down the splash screen.
    	context.applicationRunning();
    	
    	// Falls back to a built-in title only when no application name has been set.
    	if(ApplicationInfo.ApplicationName == null){
    		ApplicationInfo.ApplicationName = "示例计价软件";
    	}
    	configurer.setTitle(ApplicationInfo.ApplicationName);
    }
    
    /**
     * The window opens with the save, close, find, save-as, combine, export, password and access
     * actions disabled.
     */
    public void postWindowOpen(){
    	//设置打开应用程序的一些不可用菜单项
    	ActionInternalUtil.setMenusetEnable(
				CollectionUtil.createList(new String[]{
						"com.drametia.atom.shell.saveAction",
						"com.drametia.atom.shell.savetoolbarAction",
						"com.drametia.atom.shell.closetoolbarAction",
						"com.drametia.atom.shell.saveAllAction", 
						"com.drametia.atom.shell.closeAction",
						"com.drametia.atom.shell.closeAllAction",
						"com.drametia.atom.shell.findAction",
						"com.drametia.atom.shell.saveas",
						"com.drametia.atom.shell.combineProjectAction",
						"com.drametia.atom.shell.saveAsTempAction",
						"com.drametia.atom.shell.ui.action.ExportRecordFeatureAction",
						"com.drametia.atom.shell.setpwdcommand",
						"com.drametia.atom.shell.ui.action.SettingAccessAction"}), 
				false);
		
		// 根据版本显示版本名称
		WWinPluginAction actVersion = ActionInternalUtil
			.getAction("com.drametia.mole.commonui.versionaction");
		// The version label is changed only when both the action and the version info exist. The
		// text is the fixed prefix followed by getVersion().
		VersionInfo fetchAppVersoin = ApplicationInfo.fetchAppVersoin();
		if(actVersion != null && fetchAppVersoin != null)
			actVersion.setText("版本：V" + fetchAppVersoin.getVersion());
    	
    	HyLogUtil.logInfo("awwa build recent open");
		MenuHandler.iniRecentOpenMenu();
		
		HyLogUtil.logInfo("awwa build policy menuitem");
		MenuHandler.buildHelpPolicyDocMenus();
		
		HyLogUtil.logInfo("awwa load tag");
		TagManager.loadConfig(SystemPathInfo.getSystemDataFilePath(),
				SystemPathInfo.getUserDataFilePath());
		
		ActionInternalUtil.reOrderMenuItem("com.drametia.atom.shell.viewMenu");
		ViewInternalUtil.showView("com.drametia.mole.molemanager.WelcomeView");
		
		//设置配置主窗体的一些界面参数
		configShell();
		
		HyLogUtil.logInfo("awwa login");
		// A failed login closes the Db4o files and exits the JVM. The MQ and heartbeat threads
		// below start only after a successful login.
		if(!((IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class)).login()){
			//直接退出
			Db4oConnectionPool.closeAllDB();
			System.exit(0);
		}
		
		HyLogUtil.logInfo("awwa start handler parase thread");
		CommHandlerMQ.getMQ().start();
		HyLogUtil.logInfo("awwa start refreshconnect thread");
		ConnectHeartBeat.getConnectHeartBeat().start();
		HyLogUtil.logInfo("awwa init extend actionset");
		ProjectExtendUtil.iniActionSet();
		HyLogUtil.logInfo("awwa end postwindowopen");
    }
    
    /**
     * Registers the PrivilegeClient before starting anything so other code can reach it through
     * ServiceFactory. SMServiceFactory is set up with this class's loader and the service package
     * name before the server starts. The server's listened port is stored globally and sent
     * through putPort, and the boolean that putPort returns decides whether the constructor
     * continues.
     */
    private boolean startEditorServer(){
    	PrivilegeClient pServiceImpl = new PrivilegeClient();
        ServiceFactory.registerService(IPrivilegeService.class, pServiceImpl);
        SMServiceFactory.init(this.getClass().getClassLoader(), "com.drametia.mole.molemanager.service");
        editorSvr = new SMServer("Editor Server");
        editorSvr.start();
        
        ApplicationInfo.ApplicationPort = editorSvr.getListenedPort();
		
        return pServiceImpl.putPort(ApplicationInfo.ApplicationType,
        		ApplicationInfo.ApplicationPort);
    }
    
    /**
    * 根据用户登陆类型在线或离线，是否启动创新应用服务
    */
   private void procCloudService(){
   	IPrivilegeService privilegeService = 
   		(IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
   	// Only the exact login style "ONLINE" counts as online.
   	boolean isOnline = "ONLINE".equals(privilegeService.getLoginStyle());
   	// START_CLOUD_SERVICE defaults to true when the parameter is absent. For example, an online
   	// login with no parameter changes nothing, while an offline login disables both cloud pieces.
   	boolean startCloud = GlobalParams.getParams().getBoolParam("START_CLOUD_SERVICE", true);
   	if(!isOnline || !startCloud){
   		AliLogService.setEnable(false);
   		try {
	   		// The cloud extension bundle is uninstalled only if it is installed. An uninstall
	   		// failure is only logged, and AliLogService has already been switched off.
	   		Bundle bundle = Platform.getBundle("com.drametia.hycloud.extend");
				if (bundle != null) {
					bundle.uninstall();
				}
			} catch (BundleException e) {
				HyLogUtil.logError(e.getMessage());
			}
   	}
   }
    
	private Shell configShell(){
		IWorkbenchWindowConfigurer windowConfigurer = getWindowConfigurer();
		Shell shell = windowConfigurer.getWindow().getShell();
		DialogUtil.setShellOnCenter(shell, windowConfigurer.getInitialSize());
		shell.setMinimumSize(1024, 768);
		return shell;
	}
	
    /**
     * 程序启动时进行的系统参数初始化操作
     */
    private void doAppConfig(){
    	configRedoCommand();
    	configThemeColor();
    	configGridUIConfig();
    	configSpecialCharDB();
    }
    
    private void configRedoCommand(){
    	// The undo limit comes from the redo-steps global parameter. The key fetcher lets command
    	// history be grouped per project.
    	CommandHistoryManager.getInstance().setUndoLimit(GlobalParamsUtils.getRedoSteps());
    	CommandHistoryManager.getInstance().setKeyFetcher(new ProjectCommandKeyFetcher());
    }
    
    private void configGridUIConfig(){
    	ThemeManager.getInstance().setGridUIProvider(new GridUIProviderImpl());
    }
    
    private void configSpecialCharDB(){
    	SpecialCharServiceImpl.setDbFilePath(new File(SystemPathInfo.getSystemDataFilePath(), "SpecialChar.db"));
    }
    
    /**
     * 设置背景
     */
	private void configThemeColor() {
		// Three named values choose a colour. Any other value, including a missing property, gets
		// the same blue (210, 226, 251) as the first case. The gray case reads Display.getCurrent,
		// so it must run on the SWT UI thread.
		Color themeColor = null;
		String globalParams = GlobalParams.getParams().getProperty(
				"SET_BACKGROUND_COLOR");
		if("蓝色".equals(globalParams)){
			themeColor = ResourceManager.getColor(210, 226, 251);
		}else if("浅灰色".equals(globalParams)){
			themeColor = ResourceManager.getColor(236, 233, 216);
		}else if("灰色".equals(globalParams)){
			themeColor = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
		}else {
			themeColor = ResourceManager.getColor(210, 226, 251);
		}
		ThemeManager.getInstance().setControlColor(themeColor);
	}
    
    /**
     * Closes the three Db4o-backed stores: the connection pool, period info and PPJ info.
     */
    private void closeDB4OFile(){
    	Db4oConnectionPool.closeAllDB();
    	PeriodInfoServiceImpl.closeAllDB();
    	PPJInfoServiceImpl.closeAllDB();
    }
    
    /**
     * Set on the first postWindowClose so a repeated call does not stop threads, close stores or
     * remove the port twice.
     */
    boolean hasClose = false;
    
	/**
	 * Tears down roughly in reverse of startup: connections, the MQ and heartbeat threads, a
	 * logout log entry, the database files, user tag config, and the editor server. Last, the
	 * application type's port is removed through the privilege service.
	 */
	@Override
	public void postWindowClose() {
		if(hasClose)return;
		hasClose = true;
		if(manager != null){
			manager.closeAll();
		}
		CommHandlerMQ.getMQ().stop();
		ConnectHeartBeat.getConnectHeartBeat().stop();
		AliLogService.getLogInstance().addLogOutLog();
		closeDB4OFile();
		TagManager.saveConfig(SystemPathInfo.getUserDataFilePath());
		if(editorSvr != null){
			editorSvr.stop();
		}
		IPrivilegeService svc = (IPrivilegeService)ServiceFactory.createService(IPrivilegeService.class);
		svc.removePort(ApplicationInfo.ApplicationType);
	}
    
	/**
	 * Maps the PROJECTBRIEF XML onto OptionList, Option and OptionItem. Only the listed attributes
	 * are read, and optionItemList is aliased on both list classes. Any exception during reading
	 * is printed and null is returned, which initParam then skips.
	 */
	private OptionList getProjectBriefOptions(){
		OptionList result = null;
		ConfigAssistant configAssistant = new ConfigAssistant();
    	configAssistant.addLoaderByClass(new Class[]{AtomPlugin.class});
    	configAssistant.alias(OptionList.class, "PROJECTBRIEF").
    		alias(Option.class, "Option").alias(OptionItem.class, "OptionItem");
    	
    	configAssistant.aliasAttr(OptionList.class, "optionList","optionItemList").
    		aliasAttr(Option.class, "optionItemList", "optionItemList");
    	
    	configAssistant.useAttr(OptionList.class, "name").
    		useAttr(Option.class, "code").
    		useAttr(Option.class, "name").
    		useAttr(Option.class, "type").
    		useAttr(OptionItem.class, "code").
    		useAttr(OptionItem.class, "name");
    	InputStream is = null;
    	try {
			is = ResourceManager.getFileAsInputStream("option/ProjectBrfOption.xml");
			result = (OptionList) configAssistant.readConfig(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return result;
	}
	
	
	/**
	 * Reads the concrete condition file Materials/ConcreteCond.cnd under the area workbench path.
	 * CONCRETE, CONDLSTTYPE and CONDITIONNODE map to CondSetList, CondSet and Cond. Any result
	 * that is not a CondSetList, including null, comes back as null.
	 */
	private CondSetList getConcreteCond(){
		ConfigAssistant configAssistant = new ConfigAssistant();
    	configAssistant.addLoaderByClass(new Class[]{AtomPlugin.class});
    	configAssistant.alias(CondSetList.class, "CONCRETE")
    		.alias(CondSet.class, "CONDLSTTYPE").alias(Cond.class, "CONDITIONNODE");
    	configAssistant.aliasAttr(CondSetList.class, "name", "NAME")
    		.aliasAttr(CondSetList.class, "condSetList", "TYPE")
    		.aliasAttr(CondSet.class, "code", "CODE")
    		.aliasAttr(CondSet.class, "name", "NAME")
    		.aliasAttr(CondSet.class, "condList", "NODE");
    	configAssistant.aliasField(Cond.class, "defValue", "DEFAVAL")
    		.aliasField(Cond.class, "name", "CONDNAME");
    	File path = new File(SystemPathInfo.getAreaWorkBenchPath(), 
    			"Materials/ConcreteCond" + ".cnd");
    	Object result = configAssistant.readConfig(path);
    	return result instanceof CondSetList ? (CondSetList)result :null;
	}
	
	/**
	 * Starts from ConfigAssistant.getDefault() instead of a new instance like the other two
	 * readers, so these aliases are added to that instance. It reads Materials/CondOptionlst.cml
	 * and returns null unless the result is an OptionList.
	 */
	private OptionList getConcreteOption(){
		ConfigAssistant configAssistant = ConfigAssistant.getDefault();
    	configAssistant.addLoaderByClass(new Class[]{AtomPlugin.class});
    	configAssistant.alias(OptionList.class, "CONCRETEOPTION").
    		alias(Option.class, "OPTION").alias(OptionItem.class, "OPTIONFIELD");
    	
    	configAssistant.aliasAttr(OptionList.class, "name", "NAME")
    		.aliasAttr(OptionList.class, "optionList", "OPTIONLST")
    		.aliasAttr(Option.class, "optionItemList", "FIELDS")
    		.aliasAttr(Option.class, "name", "NAME");
    	
    	configAssistant.aliasField(OptionItem.class, "code", "FIELDCODE")
    		.aliasField(OptionItem.class, "name", "FIELDNAME");    	
    	
    	File path = new File(SystemPathInfo.getAreaWorkBenchPath(),
    			"Materials/CondOptionlst" + ".cml");
    	Object result = configAssistant.readConfig(path);
    	return result instanceof OptionList ? (OptionList)result :null;
	}
	
	/**
	 * The background is set after the superclass has finished creating the window.
	 */
	@Override
	public void postWindowCreate() {
		super.postWindowCreate();
		ColorUtils.setWorkbenchWindowBackground();
	}
	
	/**
	 * Registers the TaxType list when it loads. An IOException is printed and null is returned,
	 * and nothing is registered in that case.
	 */
	private OptionList initTaxOptions(){
		OptionList options;
		try {
			options = (OptionList) PersistentUtil.loadFromXML(
					ResourceManager.getFileAsInputStream("option/TaxType.xml"));
			if(options != null){
				SystemOption.addOptionList("TaxType", options);
			}
		} catch (IOException e) {
			e.printStackTrace();
			options = null;
		}
		return options;
	}
}
