/*
 * Manages one open project from creation or load through save, backup, export and close, working
 * through the ProjectDataModel that names the file and an IProjectCtrl that does the actual
 * reading and writing. Loading goes through initProject, which builds a new project when the file
 * is absent and otherwise opens it and runs version-driven upgrades on survey items, rate rule
 * codes and material codes. An exclusive lock on the project file is held between operations;
 * save, copyProjectFile and saveAsTemplate release it around their file work and take it again
 * afterwards. It also answers whether a named Mon or Jxtb file is referenced at project, sub
 * project or unit project level, and hands out a per-session attachment folder named from a hash
 * of the file path and the time of the first folder request. setProjectCtrl must run before any
 * load or save, since those dereference projectCtrl.
 */
package com.drametia.mole.project.projectmanager;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.priceFix.PriceFixFile;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.IFeeHolder;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.QuotaAdjustUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.builder.SpecListingBuilder;
import com.drametia.atom.cost.extend.builder.SubProjectBuilder;
import com.drametia.atom.cost.extend.builder.UnitProjectBuilder;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.ICostQuotaFileService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.mole.feerate.service.BatchSetFeeRateModel;
import com.drametia.mole.feerate.service.BatchSetFeeRateServiceImpl;
import com.drametia.mole.feerate.service.IBatchSetFeeRateService;
import com.drametia.mole.persistent.config.PersistentUtil;
import com.drametia.mole.project.costquota.CostQuotaVerManager;
import com.drametia.mole.project.inf.IProjectCtrl;
import com.drametia.mole.project.version.PrjFileVerManager;
import com.drametia.mole.projectfile.constant.ProjectFileConstant;
import com.drametia.support.encrypt.MD5Util;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 工程管理类  包含所有关于工程对象的场作：加载工程，关闭工程，保存工程等
 */
public class ProjectHelper {
	/**
	 * Millisecond stamp fixed by the first getAttachFileFolder call and -1 until then, so every
	 * later call names the same session folder; being transient, default Java serialization skips
	 * it.
	 */
	private transient long openTime = -1;
	/**
	 * 工程文件版本
	 */
	private String projectFileVersion = "";
	/**
	 * 工程文件保存与加载的执行者
	 */
	private IProjectCtrl projectCtrl;

	/**
	 * 当前打开的工程数据
	 */
	private ProjectDataModel curPrjDataModel;

	/**
	 * 工程对象
	 */
	private Project project = null;

	/**
	 * 是否只读，默认false
	 */
	private boolean readOnly = false;

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * A null argument is ignored, so this setter can never clear the current project.
	 */
	public void setProject(Project project) {
		if (project != null)
			this.project = project;
	}

	/**
	 * 设置工程是否为只读状态
	 * 
	 * @param readOnly
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public ProjectDataModel getCurPrjDataModel() {
		return curPrjDataModel;
	}

	/**
	 * Only replaces the model that later create, lock, backup and attachment calls read their
	 * path, file name, rule file and unit list from; nothing is reloaded here.
	 */
	public void setCurPrjDataModel(ProjectDataModel curPrjDataModel) {
		this.curPrjDataModel = curPrjDataModel;
	}

	/**
	 * 工程是否为脏
	 */
	private boolean isDirty;
	/**
	 * Read-write handle kept open only to hold fileLock; while it is non-null lockFile does
	 * nothing, and unLockFile sets it back to null.
	 */
	private RandomAccessFile lockPrjFile;
	/**
	 * Can stay null while lockPrjFile is set, because tryLock returns null instead of blocking
	 * when another program already holds a lock on the file.
	 */
	private FileLock fileLock;
	private FileChannel channel;

	/**
	 * 构造函数；isDirty的默认值是脏值
	 */
	public ProjectHelper(ProjectDataModel dataModel) {
		// With a null model curPrjDataModel stays unset, so setCurPrjDataModel has to supply one
		// before initProject, lockFile or backupProjectFile run.
		if (dataModel != null) {
			curPrjDataModel = dataModel;
		}
		// Version held by a fresh helper; openExistProject replaces it with the version read for
		// the loaded file.
		projectFileVersion = "9.10";
		// This helper-level flag is separate from the project's own dirty flag, which initProject
		// and save clear on the Project object.
		isDirty = true;

	}

	/**
	 * 获取工程文件版本号
	 * 
	 * @return
	 */
	public String getProjectFileVersion() {
		return projectFileVersion;
	}

	/**
	 * 设置打开的工程版本号
	 * 
	 * @param projectFileVersion
	 */
	public void setProjectFileVersion(String projectFileVersion) {
		this.projectFileVersion = projectFileVersion;
	}

	/**
	 * Builds the project only once; later calls return the cached object. The file is the model's
	 * directory joined with its file name: when it is absent createNewProject builds and saves a
	 * new project, otherwise openExistProject loads and upgrades it and material destinations are
	 * registered. Both branches end by clearing the project's dirty flag, so the loading and
	 * upgrade steps themselves do not count as unsaved edits.
	 */
	private Project initProject() throws IOException, BusinessException {
		if (project == null) {
			File prjFile = new File(curPrjDataModel.getFilePath(), curPrjDataModel.getFileName());
			HyLogUtil.logInfo("当前加载工程路径" + prjFile.getPath());
			if (!FileUtil.fileExist(prjFile)) {
				// 需要设置默认版本号
				projectFileVersion = "9.10";
				project = createNewProject();
			} else {
				project = openExistProject();
				MateDestUtil.regDestFrom(project);
			}
			QuotaAdjustUtil.initHasStdAdjust(project);
			project.setDirty(false);
		}
		return project;
	}

	/**
	 * 对文件持有锁，已持有则直接返回
	 */
	public void lockFile() {
		// Keeps one handle per helper; a second call while locked opens nothing new.
		if (lockPrjFile != null) {
			return;
		}
		try {
			File projectFile = new File(curPrjDataModel.getPath());
			// Checked first because opening a RandomAccessFile in "rw" mode would create the
			// missing file.
			if (!FileUtil.fileExist(projectFile)) {
				return; // 文件不存在，则返回，不持有锁
			}
			lockPrjFile = new RandomAccessFile(projectFile, "rw");
			channel = lockPrjFile.getChannel();
			// A lock over the range from 0 to Long.MAX_VALUE with shared set to false asks for an
			// exclusive lock on the whole file without waiting; if another program holds it, the
			// result is null and only the handle stays open.
			fileLock = channel.tryLock(0L, Long.MAX_VALUE, false);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// unLockFile closes whatever was opened before the failure and clears lockPrjFile, so
			// a later lockFile call can try again.
			unLockFile(); // 加锁失败，释放句柄
		} catch (IOException e) {
			e.printStackTrace();
			unLockFile();// 加锁失败，释放句柄
		}
	}

	/**
	 * 释放所有句柄
	 */
	public void unLockFile() {
		// Only a held handle is closed; an IOException in one close step skips the remaining ones,
		// but the handle reference is still cleared below.
		if (lockPrjFile != null) {
			try {
				if (fileLock != null)
					fileLock.release();
				if (channel != null)
					channel.close();
				if (lockPrjFile != null)
					lockPrjFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Clearing the reference is what lets the next lockFile call acquire again.
		lockPrjFile = null;
	}

	/**
	 * 复制当前工程到指定工程文件路径
	 * 
	 * @param desFile
	 * @return
	 */
	public boolean copyProjectFile(String desFile) {
		boolean status = true;

		unLockFile();// 解除占用，再复制，否则系统默认控制状态，可能无法复制

		// Copies the file as it is on disk at the model's path, so in-memory changes not yet saved
		// are not in the copy.
		FileUtil.fileCopy(curPrjDataModel.getPath(), desFile);
		lockFile();// 解除占用，再复制，复制完毕后继续加锁
		
		return status;
	}

	/**
	 * 获得正在编辑的工程对象，如未初始化，则先初始化后，再返回
	 * 
	 * @return
	 */
	public Project initProject(boolean startAutoSave) throws IOException, BusinessException {
		// The lock is dropped before loading so the load does not contend with this helper's own
		// lock; when auto-save is off or the helper is read-only it is not taken again, and the
		// file stays unlocked afterwards.
		unLockFile();// 解锁文件

		project = initProject();

		// Locking and the auto-save timer both depend on the same condition, and the lock is taken
		// before the timer starts, so read-only sessions never hold the lock or save on a timer.
		if (startAutoSave && !readOnly) {
			lockFile();
		}
		if (startAutoSave && !readOnly) {
			projectCtrl.startAutoSaveTimer(project);
		}
		return project;
	}

	public Project getProject() {
		// On the first call this loads or creates the project; IOException and BusinessException
		// are swallowed, and the method then returns whatever the project field holds after the
		// failure, null if nothing was assigned.
		if (project == null) {
			try {
				return initProject();
			} catch (IOException e) {
			} catch (BusinessException e) {
			}
		}
		return project;
	}

	public boolean sameProject(Project project) {
		// Identity comparison: a different Project instance with identical content is not the same
		// project.
		if (this.project == project) {
			return true;
		}
		return false;
	}

	/**
	 * 返回当前工程，不触发创建，可能为null
	 * 
	 * @return
	 */
	public Project getProjectNoCreate() {
		return project;
	}

	/**
	 * 新建工程项目，并打开到编辑工程页面
	 */
	private Project createNewProject() throws IOException, BusinessException {
		Project prj = null;
		// Without a data model nothing is built and null is returned.
		if (curPrjDataModel != null) {
			try {
				HyLogUtil.logInfo("开始创建工程读取费用定额文件" + curPrjDataModel.getRuleFileName());
				// getRuleFromFile yields null when the quota service has no file or the parsed XML
				// is not a CostQuota, and that value is passed straight to the director.
				CostQuota costQuato = getRuleFromFile(curPrjDataModel.getRuleFileName());
				DocumentDirector doc = new DocumentDirector();
				HyLogUtil.logInfo("根据工程摘要创建工程");
				prj = doc.createNewProject(curPrjDataModel, costQuato);
				HyLogUtil.logInfo("设置工程税金类别");
				List<Cond> condList = prj.getCondSet().getCondList();
				// Every condition named 税金类别 receives the model's tax value; conditions with other
				// names keep the defaults the director gave them.
				for (Cond cond : condList) {
					if (cond.getName().equals("税金类别")) {
						cond.setValue(curPrjDataModel.getTax());
					}
				}

				HyLogUtil.logInfo("根据工程摘要创建单位工程");
				// Unit projects and the description are added before calc so the first calculation
				// covers them; global default survey values are applied after calc, right before
				// the first save.
				buildUnitProject(prj, curPrjDataModel);
				HyLogUtil.logInfo("初始化编制说明");
				initPrjDescription(prj);
				projectCtrl.notifyServer();
				prj.calc();

				initDefaultProjectInfo(prj);

				HyLogUtil.logInfo("新建工程保存到文件");
				// No backup is requested because there is no earlier file to copy; save returns at
				// once on a read-only helper, so the new project then exists only in memory.
				save(prj, false);
			} catch (IOException e) {
				throw e;
			} catch (BusinessException e) {
				throw e;
			} catch (Exception e) {
				HyLogUtil.logInfo("新建工程失败，原因" + e.getLocalizedMessage());
				throw new IOException("新建工程失败，原因" + e.getLocalizedMessage(), e);
			}
		}
		HyLogUtil.logInfo("新建工程节结束");
		return prj;
	}

	/**
	 * 废弃。采用BatchSetFeeRateService统一设置
	 * @param prj
	 */
	@Deprecated
	protected void initDefaultPriceFix(Project prj) {
		// Returns without change when there is no price fix file or no adjust rates; otherwise all
		// rates go through the batch service in a single call.
		PriceFixFile priceFixFile = prj.getPriceFixFile();
		if(priceFixFile == null) {
			return;
		}
		List<FeeRateDictOption> adjustRateList = priceFixFile.getAdjustRateList();
		if(CollectionUtil.isEmpty(adjustRateList)) {
			return;
		}
		
		BatchSetFeeRateModel model = new BatchSetFeeRateModel(adjustRateList);
		model.setCalculateByPercent(true);
		model.setCountByDefault(true);
		model.setSetFeeAlone(false);
		
		IBatchSetFeeRateService batchSetFeeRateService = new BatchSetFeeRateServiceImpl(prj, false);
		batchSetFeeRateService.batchSetFeeRate(model);
	}

	/**
	 * 初始化工程默认信息
	 * @param prj
	 */
	private void initDefaultProjectInfo(Project prj) {
		// Each survey item looks for a global parameter named "PRJINFO_" followed by the item
		// name, so an item named X reads PRJINFO_X; items with no such parameter keep their built
		// values, and a value that fails number or date parsing is printed and skipped without
		// stopping the rest.
		List<SurveyItem> surveyItems = prj.getSurvey().getSurveyItems();
		for (SurveyItem item : surveyItems) {
			String name = item.getName();
			String property = GlobalParams.getParams().getProperty("PRJINFO_" + name);
			if(property != null) {
				try {
					item.setValue(property);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 根据工程摘要信息创建单位工程
	 * 
	 * @param prj
	 * @param dataModel
	 */
	private void buildUnitProject(Project prj, ProjectDataModel dataModel) {
		if (prj == null || dataModel == null)
			return;

		// The list is one semicolon-separated string; for example "A;;B" splits into A, an empty
		// piece and B, and the empty piece is skipped in the loop below.
		String strUnitPrj = dataModel.getUnitPrjList();
		if (strUnitPrj == null || strUnitPrj.trim().equals("")) {
			return;
		}

		String[] unitPrjList = strUnitPrj.split(";");
		List<String> selectedUprojTmpList = Arrays.asList(unitPrjList);
		if (selectedUprojTmpList != null) {
			DocumentDirector doc = new DocumentDirector();
			// All listed units go under one new sub project named 新建单项工程.
			SubProject newSubPrj = doc.addSubProject(prj, "新建单项工程", -1);
			for (String unitPrjName : selectedUprojTmpList) {
				if (unitPrjName.equals("")) {
					continue;
				}
				// Each unit uses its list entry as both name and title, gets its spec list from
				// getSpecProject and the quota's default cost table scheme for that name.
				doc.addUnitProject(newSubPrj, unitPrjName, unitPrjName, null, null, -1, getSpecProject(prj, unitPrjName),
						prj.getCostQuota().getDefaultCostTabScheme(unitPrjName));
			}
		}
	}

	/**
	 * 初始化工程中编制说明
	 * 
	 * @param prj
	 */
	private void initPrjDescription(Project prj) {
		if (prj == null)
			return;

		// The user-level default description takes precedence over the system one; if neither file
		// exists the description is left as it was.
		String path = SystemPathInfo.getUserDescriptionFilePath() + "默认说明.txt";
		File file = new File(path);
		if (!file.exists()) {
			path = SystemPathInfo.getDescriptionFilePath() + "默认说明.txt";
			file = new File(path);
			if (!file.exists()) {
				return;
			}
		}
		StringBuilder readStr = new StringBuilder();

		Reader reader = null;
		try {
			// Read as GBK in 1024-character chunks; on a read error the text read so far, possibly
			// empty, still becomes the description.
			reader = new InputStreamReader(new FileInputStream(path), "GBK");
			char[] c = new char[1024];
			int len;
			while ((len = reader.read(c)) != -1) {
				readStr.append(c, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(reader);
		}
		prj.setDescription(readStr.toString());
	}

	/**
	 * 获取单位工程的默认分部列表，无系统配置时返回"新增分部工程"
	 * 
	 * @param prj
	 * @param unitPrjName
	 */
	public List<String> getSpecProject(Project prj, String unitPrjName) {
		// Looks up the option named with the unit name followed by 默认分部 in the 工程信息 option list.
		// Unit-cost projects, a missing option or a null item list all give the single entry
		// 新增分部工程; otherwise one entry per option item name in list order, so an option with an
		// empty item list yields an empty result.
		List<String> result = new ArrayList<String>();
		String specType = unitPrjName + "默认分部";
		Option option = SystemOption.getOptionList("工程信息").getOptionByName(specType);
		if (prj.isUnitCost() || option == null || option.getOptionItemList() == null) {
			result.add("新增分部工程");
			return result;
		}
		List<OptionItem> items = option.getOptionItemList();
		for (OptionItem oi : items) {
			result.add(oi.getName());
		}
		return result;
	}

	/**
	 * 根据文件名获得定额对象
	 * 
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public CostQuota getRuleFromFile(String name) throws IOException {
		// The quota file arrives as bytes from a service made by ServiceFactory and is parsed as
		// XML; null is returned for missing bytes or a non-CostQuota result, and only a successful
		// parse is registered with CostQuotaVerManager.
		ICostQuotaFileService costQuotaFileService = ServiceFactory
				.createService(ICostQuotaFileService.class);
		byte[] fileContents = costQuotaFileService.getCostQuotaFile(name);
		if (fileContents == null) {
			return null;
		}
		InputStream is = new ByteArrayInputStream(fileContents);
		Object obj = PersistentUtil.loadFromXML(is);
		if (obj instanceof CostQuota) {
			CostQuota costQuota = (CostQuota) obj;
			CostQuotaVerManager.addFileVer(costQuota);
			return costQuota;
		}
		return null;
	}

	/**
	 * 比较项：x.y版本号
	 * 
	 * @param versionString
	 *            常规版本号
	 * @param major
	 *            主版本号
	 * @param minor
	 *            子版本号
	 * @return 如果正常，则比较结果为负数，0，正数；否则返回负数
	 */
	private int compareVersion(String versionString, int major, int minor) {
		// Starts at -1, so any input that is not exactly two numeric parts separated by a dot
		// ("1.5.2", "", "a.b") counts as older than every target.
		int result = -1;

		// The dot is escaped because split takes a regular expression.
		String[] version = versionString.split("\\.");
		if (version != null && version.length == 2) {
			try {
				int majorVersion = Integer.valueOf(version[0]);
				int minorVersion = Integer.valueOf(version[1]);
				// Major parts decide first, then minor parts numerically: "1.5" against (1, 6)
				// gives 0 then 5 - 6 = -1, older; "1.10" against (1, 9) gives 1, newer; "9.10"
				// against (1, 4) gives 8.
				result = majorVersion - major;
				if (result == 0) {
					result = minorVersion - minor;
				}
			} catch (NumberFormatException e) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * 工程保存与加载由工程持有控制器来控制
	 * 
	 * @return
	 * @throws IOException
	 * @throws BusinessException
	 */
	public Project openExistProject() throws IOException, BusinessException {
		project = projectCtrl.loadProject(readOnly);
		// The version is taken from the static constant right after the load, and the constant is
		// then emptied so a later open cannot pick up a stale value.
		projectFileVersion = ProjectFileConstant.CUR_PROJECT_VERSINO;
		ProjectFileConstant.CUR_PROJECT_VERSINO = "";// 临时变量在此设置无效，删除

		if (project != null) {
			// Upgrades run oldest first; because an unparseable version compares as -1, it
			// triggers both the pre-1.4 and pre-1.6 steps, while the quota code update runs on
			// every open and decides for itself whether to act.
			if (compareVersion(projectFileVersion, 1, 4) < 0) {
				updateFileToV1_4();
			}
			if (compareVersion(projectFileVersion, 1, 6) < 0) {
				updateFileToV1_6();
			}
			updateCostQuotatoV1_7();
		}

		// Further version-driven updates are left to PrjFileVerManager, then empty material codes
		// are filled.
		PrjFileVerManager.updateWhenNeeded(projectFileVersion, project, false);
		updateMateCode(project);

		try {
			// A read-only 计价方式 survey item is turned into an editable option item whose edit value
			// is its own name; any failure here is printed and loading continues.
			SurveyItem si = project.getSurvey().getItemByName("计价方式");
			if (si != null && si.isReadOnly()) {
				si.setReadOnly(false);
				si.setClassType(SurveyItem.ClassType.OPTION);
				si.setEditValue("计价方式");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A model flagged as newly created is written back at once, so the upgraded state reaches
		// disk.
		if (curPrjDataModel.isNewCreate()) {
			projectCtrl.saveProject(project, false);
		}
		return project;
	}

	/**
	 * 打开工程后，对材料编码为空的材料设置默认编码
	 * @param project
	 */
	private void updateMateCode(Project project) {
		// Only materials whose code is null or empty are changed; existing codes are kept.
		if (project == null) {
			return;
		}
		MaterialList materialList = project.getMaterialList();
		if (materialList == null) {
			return;
		}
		List<Material> children = materialList.getChildrenByClass(Material.class);
		if(CollectionUtil.isEmpty(children)) {
			return;
		}
		for(Material material : children) {
			String mateCode = material.getMateCode();
			if(StringUtil.isStringEmptyOrNull(mateCode)) {
				material.setMateCode("BC");//变材
			}
		}
	}

	/**
	 * 老版本没有合计分部，需要在分部中添加
	 */
	private void updateFileToV1_4() {
		// Spec listings, unit projects and sub projects receive both items, while the project
		// itself receives only 平米经济指标; each add step skips names already present, so a second run
		// adds nothing.
		String[] surveyItemName = { "合计", "平米经济指标" };
		addToSpecListing(project, surveyItemName);
		addToUnitProject(project, surveyItemName);
		addToSubProject(project, surveyItemName);
		addToProject(project, new String[] { "平米经济指标" });
	}

	/**
	 * 1.7以前的08定额需要更新缩短工期费的编码
	 */
	private void updateCostQuotatoV1_7() {
		// Acts only when the quota year is "08" and the quota's own version, not the file version,
		// compares below 1.7; then, in each unit project and spec listing that holds fees, every
		// rate rule list containing a rule named 缩短工期费 gets that rule's code set to "SDGCF", and
		// lists without it are left alone.
		CostQuota costQuota = project.getCostQuota();
		String costQuotaYear = CostQuotaUtil.getCostQuotaYear(project);
		if(!StringUtil.sameStr(costQuotaYear, "08")) {
			return;
		}
		String version = costQuota.getVersion();
		if (compareVersion(version, 1, 7) < 0) {
			List<BaseItem> childItemByClass = project.getChildItemByClass(new Class[] { UnitProject.class,
					SpecListing.class });
			if(CollectionUtil.isEmpty(childItemByClass)) {
				return;
			}
			for(BaseItem bi : childItemByClass) {
				if(bi instanceof IFeeHolder) {
					IFeeHolder feeHolder = (IFeeHolder)bi;
					List<RuleList> rateRules = feeHolder.getRateRules();
					if(CollectionUtil.isEmpty(rateRules)) {
						continue;
					}
					for(RuleList rl : rateRules) {
						Rule findRule = rl.findRule("缩短工期费");
						if(findRule == null) {
							continue;
						}
						findRule.setCode("SDGCF");
					}
				}
			}
		}
	}

	/**
	 * 1.6以前的工程，调整总建筑面积与平米经济指标的概况设置
	 */
	private void updateFileToV1_6() {
		// Collects the survey holders returned by getChildItemByClass and appends the project
		// itself so it goes through the same loop.
		List<BaseItem> surveyList = project.getChildItemByClass(new Class[] { ISurvey.class },
				new Class[] { SpecListing.class });
		if (surveyList == null)
			surveyList = new ArrayList<BaseItem>();

		surveyList.add(project);
		for (BaseItem item : surveyList) {
			if (item instanceof ISurvey) {
				ISurvey sur = (ISurvey) item;
				SurveyItem surItem;// 修改总建筑面积编辑值设定
				// The project's 总建筑面积 becomes editable with edit value SUM.GK.建筑面积; spec listings
				// stop adding 建筑面积 to the summary; every other holder renames 总建筑面积 to 建筑面积 and
				// derives 平米经济指标 from 合计/建筑面积.
				if (sur instanceof Project) {
					surItem = (sur.getSurvey()).getItemByName("总建筑面积");
					if (surItem != null) {
						surItem.setReadOnly(false);
						surItem.setEditValue("SUM.GK.建筑面积");
					}
				} else if (sur instanceof SpecListing) {
					surItem = (sur.getSurvey()).getItemByName("建筑面积");
					if (surItem != null) {
						surItem.setAddToSummary(false);
					}
				} else {
					surItem = (sur.getSurvey()).getItemByName("总建筑面积");
					if (surItem != null) {
						surItem.setReadOnly(false);
						surItem.setEditValue("SUM.GK.建筑面积");
						surItem.setName("建筑面积");
						surItem = (sur.getSurvey()).getItemByName("平米经济指标");
						if (surItem != null) {
							surItem.setEditValue("合计/建筑面积");
						}
					}
				}
				// Only finds items still named 总建筑面积 after the first branch; for a spec listing it
				// makes the item editable, renames it to 建筑面积 and excludes it from the summary,
				// and for the project it reapplies the same edit value without renaming.
				surItem = (sur.getSurvey()).getItemByName("总建筑面积");// 修改总建筑面积编辑值设定
				if (surItem != null) {
					surItem.setReadOnly(false);
					surItem.setEditValue("SUM.GK.建筑面积");
					if (!(sur instanceof Project)) {
						surItem.setName("建筑面积");// 修改分部对应的建筑面积
						surItem.setAddToSummary(false);
					}
				}
			}
		}
	}

	/**
	 * 根据定额获取默认精度对象
	 * 
	 * @return
	 */
	public static RuleList getDefaultRuleList(String costQuotaName) {
		// Any IOException while opening or parsing, a missing file included, yields an empty
		// RuleList rather than null.
		InputStream is = null;
		try {
			is = new FileInputStream(SystemPathInfo.getPrecisionSettingFilePath(costQuotaName));
			return (RuleList) PersistentUtil.loadFromXML(is);
		} catch (IOException e) {
			return new RuleList();
		}
	}

	/**
	 * 根据定额获取默认单位精度对象
	 * 
	 * @return
	 */
	public static RuleList getDefaultUnitRuleList(String costQuotaName) {
		// Same contract as getDefaultRuleList, reading the unit precision settings file instead.
		InputStream is = null;
		try {
			is = new FileInputStream(SystemPathInfo.getUnitPreSettingFilePath(costQuotaName));
			return (RuleList) PersistentUtil.loadFromXML(is);
		} catch (IOException e) {
			return new RuleList();
		}
	}

	/**
	 * 关闭此工程，取消自动保存定时器
	 */
	public void close() {
		// Tear-down order: lock released, controller closed, listeners detached, this project's
		// command history disposed and removed, and the clipboard cleared only when it holds data
		// from this project; the attachment folder is deleted last and only when the model has a
		// path.
		unLockFile();
		// 关闭自动保存通道
		getProjectCtrl().close();

		if (project != null) {
			project.removeAllBidChangeListener();
			project.removeAllTotalChangeListener();
		}
		// 每个工程的命令记录都需要分开，否则切换工程会导致切换后无法撤销回退，所以关闭工程时也需要删除命令记录
		CommandHistoryManager.getInstance().disposeHistory(project); // 先仍该做命令的数据dispose
		CommandHistoryManager.getInstance().remove(project);// 关闭工程时，需要删除多项命令的工程管理容器

		// 清空剪贴板中的剪切工程数据
		ClipBoardManager instance = ClipBoardManager.getInstance();
		if (instance.isCurrentProject(project))
			instance.clear();

		if (curPrjDataModel == null || StringUtil.isStringEmptyOrNull(curPrjDataModel.getPath())) {
			return;
		}
		// 删除附件缓存目录
		File attachmentFolder = getAttachFileFolder(curPrjDataModel.getPath()).getParentFile();
		if (attachmentFolder.exists()) {
			FileUtil.deleteFolder(attachmentFolder);
		}
	}

	/**
	 * 保存当前工程
	 * 
	 * @param isBackup
	 *            是否需要全局备份
	 * @throws IOException
	 * @throws BusinessException
	 */
	public void save(boolean isBackup) throws IOException, BusinessException {
		// Saves the current project; the two-argument form also replaces the current project with
		// whatever it is given.
		save(project, isBackup);
	}
	/**
	 * 从模板保存当前工程
	 */
	public void  saveProjectfromTemplate(boolean isBackup) throws IOException, BusinessException{
		 saveProjectfromTemplate(project, isBackup);
	}

	/**
	 * 保存指定工程，只读时不保存
	 * 
	 * @param project
	 *            即将保存的工程
	 * @param isBackup
	 *            是否需要用户备份
	 * @throws IOException
	 * @throws BusinessException
	 */
	public void save(Project project, boolean isBackup) throws IOException, BusinessException {
		// A read-only helper returns before touching the lock, the backup or the current project.
		if (readOnly) {
			return;
		}
		// Assigned before the null check, so a null argument clears the current project without
		// saving anything.
		this.project = project;
		if (project != null) {
			// If saveProject throws, the steps after it are skipped: the project stays dirty and
			// the file stays unlocked until the next lockFile call.
			unLockFile();// 释放文件锁
			if (isBackup) {
				backupProjectFile();// 备份原文件
			}
			projectCtrl.saveProject(project);
			project.setDirty(false); // 清洁工程，清除isDirty标志
			lockFile();// 重新加锁
		}
	}

	public void backupProjectFile() {
		// The backup is made by a BackupManager from the model's directory and file name.
		BackupManager backupManager = new BackupManager(curPrjDataModel.getFilePath(), curPrjDataModel.getFileName());
		backupManager.backupProjectFile();
	}
	
	/**
	 * 自定义存为新工程
	 * @param project
	 * @param isBackup
	 * @throws IOException
	 * @throws BusinessException
	 */
	public void  saveProjectfromTemplate(Project project, boolean isBackup) throws IOException, BusinessException{
		// Unlike save, there is no read-only check, no lock release and no change to the current
		// project.
		if (project != null) {
			if (isBackup) {
				backupProjectFile();// 备份原文件
			}
			projectCtrl.saveProjectfromTemplate(project);
		}
	}
	
	/**
	 * 另存工程为模板
	 * @param project
	 * @throws IOException
	 * @throws BusinessException
	 */
	public void	saveAsTemplate(Project project,String savePath) throws IOException, BusinessException{
		// No read-only check here; the project file's lock is released while the template is
		// written to savePath and taken again afterwards.
		if (project != null) {
			unLockFile();// 释放文件锁
			projectCtrl.saveAsTemplate(project,savePath);// 保存工程为模板
			lockFile();// 重新加锁
		}
	}

	/**
	 * 设置进度条
	 * 
	 * @param tool
	 */
	public void setProgressBar(IProgressTool tool) {
		// Without a controller the progress tool is silently dropped.
		if (projectCtrl != null)
			projectCtrl.setProgressTool(tool);
	}

	public IProjectCtrl getProjectCtrl() {
		return projectCtrl;
	}

	public void setProjectCtrl(IProjectCtrl projectCtrl) {
		try {
			// Stores a new instance of the argument's class made through its no-argument
			// constructor, not the argument itself, and makes this helper its owner; if
			// instantiation fails the previous controller stays and is given the owner instead.
			this.projectCtrl = projectCtrl.getClass().newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		this.projectCtrl.setOwner(this);
	}

	/**
	 * The system survey for the project's quota is loaded once; for each spec listing, missing
	 * names are cloned from it and inserted at the same index they have there, or appended when no
	 * index is found, and the survey is then recalculated.
	 */
	private void addToSpecListing(Project project, String[] surveyItemName) {
		if (surveyItemName == null || surveyItemName.length == 0)
			return;
		Class[] types = new Class[] { SpecListing.class };
		List<BaseItem> specListings = project.getChildItemByClass(types);
		SpecListingBuilder specListingBuilder = new SpecListingBuilder();
		Survey systemSurvey = specListingBuilder.getSystemSurvey(project.getCostQuotaName());
		if (specListings == null || specListings.size() <= 0)
			return;
		Survey oldSurvey;
		for (BaseItem specListing : specListings) {
			oldSurvey = ((SpecListing) specListing).getSurvey();
			for (int i = 0; i < surveyItemName.length; i++) {
				if (oldSurvey.getItemByName(surveyItemName[i]) == null) {// 判断是否已经增加
					SurveyItem item = systemSurvey.getItemByName(surveyItemName[i]);
					int index = getSurveyItemIndex(systemSurvey, item);
					try {
						if (index == -1)
							oldSurvey.add(item.clone());
						else
							oldSurvey.add(index, item.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
			oldSurvey.calcSurvey();
		}
	}

	/**
	 * Same insertion rule as for spec listings, but the unit project builder's system survey is
	 * fetched again for each unit project.
	 */
	private void addToUnitProject(Project project, String[] surveyItemName) {
		if (surveyItemName == null || surveyItemName.length == 0)
			return;
		Class[] types = new Class[] { UnitProject.class };
		List<BaseItem> unitProjects = project.getChildItemByClass(types);
		if (unitProjects == null || unitProjects.size() <= 0)
			return;
		Survey oldSurvey;
		for (BaseItem unitProject : unitProjects) {
			oldSurvey = ((UnitProject) unitProject).getSurvey();
			UnitProjectBuilder unitProjectBuilder = new UnitProjectBuilder();
			Survey systemSurvey = unitProjectBuilder.getSystemSurvey(project.getCostQuotaName());
			for (int i = 0; i < surveyItemName.length; i++) {
				if (oldSurvey.getItemByName(surveyItemName[i]) == null) {// 判断是否已经增加
					SurveyItem item = systemSurvey.getItemByName(surveyItemName[i]);
					int index = getSurveyItemIndex(systemSurvey, item);
					try {
						if (index == -1)
							oldSurvey.add(item.clone());
						else
							oldSurvey.add(index, item.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
			oldSurvey.calcSurvey();
		}
	}

	/**
	 * Same insertion rule, with the sub project builder's system survey fetched for each sub
	 * project.
	 */
	private void addToSubProject(Project project, String[] surveyItemName) {
		if (surveyItemName == null || surveyItemName.length == 0)
			return;
		Class[] types = new Class[] { SubProject.class };
		List<BaseItem> subProjects = project.getChildItemByClass(types);
		if (subProjects == null || subProjects.size() <= 0)
			return;
		Survey oldSurvey;
		for (BaseItem subProject : subProjects) {
			oldSurvey = ((SubProject) subProject).getSurvey();
			SubProjectBuilder subProjectBuilder = new SubProjectBuilder();
			Survey systemSurvey = subProjectBuilder.getSystemSurvey(project.getCostQuotaName());
			for (int i = 0; i < surveyItemName.length; i++) {
				if (oldSurvey.getItemByName(surveyItemName[i]) == null) {// 判断是否已经增加
					SurveyItem item = systemSurvey.getItemByName(surveyItemName[i]);
					int index = getSurveyItemIndex(systemSurvey, item);
					try {
						if (index == -1)
							oldSurvey.add(item.clone());
						else
							oldSurvey.add(index, item.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
			oldSurvey.calcSurvey();
		}
	}

	/**
	 * Project-level items come from ProjectSurvey.xml and are inserted one slot before their
	 * system position, for example system index 5 gives index 4.
	 */
	private void addToProject(Project project, String[] surveyItemName) {
		if (surveyItemName == null || surveyItemName.length == 0)
			return;
		Survey oldSurvey = project.getSurvey();
		Survey systemSurvey = SurveyUtil.getSystemSurvey("ProjectSurvey.xml", project.getCostQuotaName());
		for (int i = 0; i < surveyItemName.length; i++) {
			if (oldSurvey.getItemByName(surveyItemName[i]) == null) {// 判断是否已经增加
				SurveyItem item = systemSurvey.getItemByName(surveyItemName[i]);
				int index = getSurveyItemIndex(systemSurvey, item);
				try {
					if (index == -1)
						oldSurvey.add(item.clone());
					else
						oldSurvey.add(index - 1, item.clone());
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
		oldSurvey.calcSurvey();
	}

	/**
	 * Matches by name, not identity, and returns the first match; -1 for a null or empty survey, a
	 * null item or a name not present.
	 */
	private int getSurveyItemIndex(Survey survey, SurveyItem item) {
		if (survey == null || survey.getSurveyItems() == null || survey.getSurveyItems().size() == 0)
			return -1;
		if (item == null)
			return -1;
		List<SurveyItem> items = survey.getSurveyItems();
		for (int i = 0; i < survey.getSurveyItems().size(); i++) {
			if (items.get(i).getName().equals(item.getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 获取项目中所有的人材机文件
	 * 
	 * @return
	 */
	public List<String> getMons() {
		// Only the project-level list; lists held by sub projects and unit projects are not
		// included.
		return project.getMonList();
	}

	/**
	 * 获取项目中所有的jxtb文件
	 * 
	 * @return
	 */
	public List<String> getJxtbs() {
		return project.getJxtbList();
	}

	/**
	 * 判断该人材机文件是否使用
	 * 
	 * @param monFileName
	 * @return
	 */
	public boolean isMonFileInUse(String monFileName) {
		// Searches the project's list, then each SubProject child and that child's UnitProject
		// children, stopping at the first hit; only those two levels are walked, and an empty name
		// is never in use.
		if (StringUtil.isStringEmptyOrNull(monFileName)) {
			return false;
		}
		List<String> monList = project.getMonList();
		if (isMonListContainsMonFile(monFileName, monList)) {
			return true;
		}
		if (!project.hasChildren()) {
			return false;
		}
		for (BaseItem subProjectItem : project.getChildren()) {
			if (subProjectItem instanceof SubProject) {
				SubProject subProject = (SubProject) subProjectItem;
				monList = subProject.getMonList();
				if (isMonListContainsMonFile(monFileName, monList)) {
					return true;
				}
				if (!subProject.hasChildren()) {
					continue;
				}
				for (BaseItem unitProjectItem : subProject.getChildren()) {
					if (unitProjectItem instanceof UnitProject) {
						monList = ((UnitProject) unitProjectItem).getMonList();
						if (isMonListContainsMonFile(monFileName, monList)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Exact, case-sensitive list membership; a null or empty list gives false. The Jxtb check uses
	 * it as well.
	 */
	private boolean isMonListContainsMonFile(String monFileName, List<String> monList) {
		if (!CollectionUtil.isEmpty(monList) && monList.contains(monFileName)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断该jxtb文件是否使用
	 * 
	 * @param jxtbFileName
	 * @return
	 */
	public boolean isJxtbFileInUse(String jxtbFileName) {
		// Same two-level walk as isMonFileInUse, over the Jxtb lists.
		if (StringUtil.isStringEmptyOrNull(jxtbFileName)) {
			return false;
		}
		List<String> jxtbList = project.getJxtbList();
		if (isMonListContainsMonFile(jxtbFileName, jxtbList)) {
			return true;
		}
		if (!project.hasChildren()) {
			return false;
		}
		for (BaseItem subProjectItem : project.getChildren()) {
			if (subProjectItem instanceof SubProject) {
				SubProject subProject = (SubProject) subProjectItem;
				jxtbList = subProject.getJxtbList();
				if (isMonListContainsMonFile(jxtbFileName, jxtbList)) {
					return true;
				}
				if (!subProject.hasChildren()) {
					continue;
				}
				for (BaseItem unitProjectItem : subProject.getChildren()) {
					if (unitProjectItem instanceof UnitProject) {
						jxtbList = ((UnitProject) unitProjectItem).getJxtbList();
						if (isMonListContainsMonFile(jxtbFileName, jxtbList)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}


	/**
	 * 返回工程工作目录 1.获取 2.若文件夹不存在，则创建文件夹
	 * 
	 * @return
	 */
	public File getWorkAttachFolder() {
		// Returns null without a model or path; otherwise creates the session folder on first use.
		if (curPrjDataModel == null) {
			return null;
		}
		String path = curPrjDataModel.getPath();
		if (StringUtil.isStringEmptyOrNull(path)) {
			return null;
		}

		// 文件夹名称 路径MD5 + / + 打开时间
		File attachmentFolder = getAttachFileFolder(path);
		if (!attachmentFolder.exists()) {
			attachmentFolder.mkdirs();
		}
		return attachmentFolder;
	}

	/**
	 * Yields the attachments root, then the MD5 of the path, then openTime: the first call at time
	 * T fixes T for this helper, so two helpers opening the same file get separate subfolders
	 * under the same hash folder. Nothing is created here.
	 */
	public File getAttachFileFolder(String path) {
		File folder = SystemPathInfo.getAttachmentFolder();
		if (openTime < 0) {
			openTime = System.currentTimeMillis();
		}
		String encryptPart = MD5Util.getMD5(path);
		return new File(folder, encryptPart + "/" + String.valueOf(openTime));
	}

	/**
	 * 根据相对路径，获取工作目录下的子目录 1.若存在则返回子目录 2.若不存在，按create决定是否创建
	 * 
	 * @param relativePath
	 * @param create
	 * @return 工程路径为空，则直接返回null
	 */
	public File getAttachSubFolder(String relativePath, boolean create) {
		// The relative path is resolved under the session folder; with create false the File is
		// returned even when it does not exist, so callers must check exists().
		if (curPrjDataModel == null) {
			return null;
		}
		String path = curPrjDataModel.getPath();
		if (StringUtil.isStringEmptyOrNull(path)) {
			return null;
		}

		File folder = getAttachFileFolder(curPrjDataModel.getPath());
		File subFolder = new File(folder, relativePath);
		if (!subFolder.exists() && create) {
			subFolder.mkdirs();
		}
		return subFolder;
	}

	/**
	 * Delegates straight to the controller; unlike save, no lock is released or retaken around the
	 * export.
	 */
	public void exportWithMon(String expPath) throws IOException {
		projectCtrl.exportProjectWithMon(new File(expPath));
	}

}
