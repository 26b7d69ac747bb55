/*
 * Loads an exported XML project file into an existing Project through XStream, using a set of
 * converters that all share one ConvertProc and one EQDHolder. While parsing, the holder collects
 * side data such as locked columns, regional material prices, system equipment info and the file
 * version. importEqdProject parses the file, applies the locked-column flags through reflection,
 * refreshes the material price-difference handlers and always deletes the input file. finalStep
 * must be called after an import, because it reads the same holder to reset prices, sync equipment
 * and audit data, and then recalculates the project. Policy rules per cost-quota area are read
 * from XML config files and cached in a static map.
 */
package com.drametia.mole.eqd.util;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.init.AtomPlugin;
import com.drametia.atom.cost.business.audit.CostAuditManager;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.project.policy.MatePriceDiffPolicyHandler;
import com.drametia.atom.cost.business.project.policy.XMMatePriceDiffPolicyHandler;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.eqd.converter.EQDContentConverter;
import com.drametia.mole.eqd.converter.EQDCostTabConverter;
import com.drametia.mole.eqd.converter.EQDListingConverter;
import com.drametia.mole.eqd.converter.EQDMaterialListConverter;
import com.drametia.mole.eqd.converter.EQDProjectConverter;
import com.drametia.mole.eqd.converter.EQDQuotaConverter;
import com.drametia.mole.eqd.converter.EQDSubProjectConverter;
import com.drametia.mole.eqd.converter.EQDUnitProjectConverter;
import com.drametia.mole.eqd.exception.EqdParseException;
import com.drametia.mole.eqd.policy.FeeRule;
import com.drametia.mole.eqd.policy.PolicyApplyRule;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Each instance is tied to one Project. The holder field is replaced on every import, so finalStep
 * only sees data from the most recent import.
 */
public class EqdImporter {
	private static final String DOC_ROOT = "HYMAKEESTDOC";
	private static final String XML_ENCODING = "UTF-8";
	private Project project;
	private String fileVer;
	/**
	 * Both config paths are relative; initPolicyApplyRule resolves them against the workbench
	 * path.
	 */
	private static String XM_CONFIG_FILE = "SystemData/ImportEQD/xmPolApplyRule.xml"; 
	private static String FJ_CONFIG_FILE = "SystemData/ImportEQD/fjPolApplyRule.xml";
	/**
	 * Static cache keyed by area name and shared by all instances. Entries are never removed, so
	 * once an area has a rule it is reused for the life of the class.
	 */
	private static Map<String, PolicyApplyRule> POLICY_RULE_MAP = new HashMap<String, PolicyApplyRule>();
	/**
	 * Two of the three area names share one config file. An area missing from this map gets a null
	 * path, and initPolicyApplyRule turns that into an empty rule.
	 */
	private static Map<String, String> AREA_CONFIG_MAP = new HashMap<String, String>();
	private boolean lockRefQuotaQty;
	/**
	 * Copied into a fresh holder only by the one-argument importEqdProject.
	 */
	private boolean isImportDataAsAudit = false;
	/**
	 * Valid only after an import, when it is copied from the holder.
	 */
	private boolean isApplyDefault;
	private EQDHolder holder;

	static {
		AREA_CONFIG_MAP.put("福建", FJ_CONFIG_FILE);
		AREA_CONFIG_MAP.put("厦门", XM_CONFIG_FILE);
		AREA_CONFIG_MAP.put("平潭", FJ_CONFIG_FILE);
	}

	public boolean isApplyDefault() {
		return isApplyDefault;
	}

	public EQDHolder getHolder() {
		return holder;
	}

	/**
	 * An empty path yields an empty rule with no file read. Otherwise the aliases map the XML
	 * element and attribute names onto PolicyApplyRule and FeeRule, and the parsed root is cast to
	 * PolicyApplyRule.
	 */
	private static PolicyApplyRule initPolicyApplyRule(String configPath) {
		if (StringUtil.isStringEmptyOrNull(configPath)) {
			return new PolicyApplyRule();
		}
		configPath = new File(SystemPathInfo.getWorkBenchPath(), configPath).getPath();
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(new Class[] { EqdImporter.class });
		ca.alias(PolicyApplyRule.class);
		ca.alias(FeeRule.class);
		ca.aliasAttr(FeeRule.class, "name", "name");
		ca.aliasAttr(FeeRule.class, "description", "description");
		ca.aliasAttr(FeeRule.class, "scheme", "scheme");
		return (PolicyApplyRule) ca.readConfig(configPath);
	}

	/**
	 * Lookup order is cache, then the area's mapped file, then the shared default file, then an
	 * empty rule. For example, an area not in AREA_CONFIG_MAP gets a null path and therefore an
	 * empty rule, which is cached. An empty area is never cached.
	 */
	public static PolicyApplyRule getPolicyApplyRule(EQDHolder holder) {
		String area = holder.getCostQuotaArea();
		if (StringUtil.isStringEmptyOrNull(area)) {
			return new PolicyApplyRule();
		}

		PolicyApplyRule rule = POLICY_RULE_MAP.get(area);
		if (rule != null) {
			return rule;
		}
		String configPath = AREA_CONFIG_MAP.get(area);
		PolicyApplyRule policyApplyRule = initPolicyApplyRule(configPath);
		// This fallback is reached only when readConfig returned null for a non-empty path; an
		// unmapped area already has an empty rule at this point.
		if (policyApplyRule == null) { // 取默认
			policyApplyRule = initPolicyApplyRule(FJ_CONFIG_FILE);
		}
		if (policyApplyRule == null) { // 还没有，取空
			policyApplyRule = new PolicyApplyRule();
		}
		// Even an empty fallback rule is cached, so a config that failed to load is not read again
		// for that area.
		POLICY_RULE_MAP.put(area, policyApplyRule);
		return policyApplyRule;
	}

	public EqdImporter(Project project) {
		// A null project makes importEqd return without parsing.
		this.project = project;
	}

	public void importEqdProject(String xmlFilePath) {
		// The existence check runs before the try, so a missing file throws without any deletion.
		if (!new File(xmlFilePath).exists()) {
			throw new EqdParseException("文件不存在");
		}
		try {
			// A fresh holder is created here, so setFileVer and setImportDataAsAudit must be
			// called before this method for their values to take effect.
			holder = new EQDHolder();
			holder.setFilever(fileVer);
			holder.setImportDataAsAudit(isImportDataAsAudit);
			importEqd(xmlFilePath);

			// Lock flags are applied before the price-difference handlers run.
			handlerLockCulumn();
			handlerPriceDiff();
			isApplyDefault = holder.isApplyDefPolicy();
		} finally {
			// The input file is deleted whether parsing succeeded or threw, so callers must pass a
			// copy they can afford to lose.
			File temp = new File(xmlFilePath);
			if (temp.exists()) {
				temp.delete();
			}
		}
	}

	/**
	 * Uses the caller's holder as is: this importer's fileVer and audit flag are not copied into
	 * it. The input file is deleted in all cases, as in the other overload.
	 */
	public void importEqdProject(EQDHolder holder, String xmlFilePath) {
		if (!new File(xmlFilePath).exists()) {
			throw new EqdParseException("文件不存在");
		}
		try {
			this.holder = holder;
			importEqd(xmlFilePath);

			handlerLockCulumn();
			handlerPriceDiff();
			isApplyDefault = holder.isApplyDefPolicy();
		} finally {
			File temp = new File(xmlFilePath);
			if (temp.exists()) {
				temp.delete();
			}
		}
	}

	private void handlerLockCulumn() {
		// Each key names a one-boolean method on Project, and the value is passed to it. For
		// example, an entry {name → true} calls project.name(true).
		Map<String, Boolean> lockCulomnMap = holder.getLockCulumnMap();
		if (lockCulomnMap.isEmpty()) {
			return;
		}

		for (Entry<String, Boolean> lockCulomn : lockCulomnMap.entrySet()) {
			Method method = getMethod(lockCulomn.getKey());
			if (method == null) {
				continue;
			}
			// Reflection failures are printed and skipped, so one bad key does not stop the
			// remaining entries.
			try {
				method.invoke(project, lockCulomn.getValue());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * getDeclaredMethod finds only methods declared on Project itself, not inherited ones;
	 * setAccessible lets private ones be called. Returns null when the lookup fails.
	 */
	private Method getMethod(String methodName) {
		Method method = null;
		try {
			method = Project.class.getDeclaredMethod(methodName, new Class[] { boolean.class });
			method.setAccessible(true);
			return method;
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 处理材料价差请求
	 */
	private void handlerPriceDiff() {
		// Either handler may be absent; each handler that exists updates material info on the
		// whole project.
		MatePriceDiffPolicyHandler handler = project.getExecutor().getMatePriceDiffHandler();
		if (handler != null) {
			handler.updateMateInfo(project);
		}
		XMMatePriceDiffPolicyHandler xmHandler = project.getExecutor().getXMMatePriceDiffHandler();
		if (xmHandler != null) {
			xmHandler.updateMateInfo(project);
		}
	}

	/**
	 * The project instance is handed to EQDProjectConverter. Callers here ignore the returned
	 * object and rely on the state left in project and holder.
	 */
	private Project importEqd(String xmlFile) {
		if (project == null) {
			return null;
		}
		XStream xs = new XStream();

		CompositeClassLoader classLoader = new CompositeClassLoader();
		classLoader.add(AtomPlugin.class.getClassLoader());

		xs.setClassLoader(classLoader);
		// NoTypePermission.NONE clears all permissions first, so only the types allowed on the
		// following lines can be deserialized; any other type makes XStream reject the document.
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypes(new Class[] { String.class });
		xs.allowTypeHierarchy(Collection.class);
		xs.allowTypeHierarchy(Map.class);
		xs.allowTypeHierarchy(Project.class);
		xs.allowTypesByWildcard(new String[] { "com.drametia.**" });
		// All converters share this one ConvertProc instance and the holder.
		ConvertProc proc = new ConvertProc();

		xs.registerConverter(new EQDMaterialListConverter(proc, holder));
		xs.registerConverter(new EQDProjectConverter(project, proc, holder));
		xs.registerConverter(new EQDSubProjectConverter(proc, holder));
		xs.registerConverter(new EQDUnitProjectConverter(proc, holder));
		xs.registerConverter(new EQDListingConverter(proc, holder));
		xs.registerConverter(new EQDQuotaConverter(proc, holder));
		xs.registerConverter(new EQDContentConverter(proc, holder));
		xs.registerConverter(new EQDCostTabConverter(proc, holder));

		// Maps the document's root element to Project, so the converter registered for Project
		// handles the root.
		xs.alias(DOC_ROOT, Project.class);

		Object object = null;
		try {
			object = loadFromXML(xs, xmlFile);
		} catch (IOException e) {
			// Only I/O failures are wrapped with the file path; runtime errors from the converters
			// propagate unchanged.
			throw new EqdParseException(String.format("读取文件【%s】失败，无法导入工程", xmlFile));
		}
		return (Project) object;
	}

	private Object loadFromXML(XStream xs, String fileName) throws IOException {
		Reader reader = null;
		try {
			// The reader decodes as UTF-8 regardless of the encoding declared in the file, because
			// XStream reads characters from the reader.
			InputStreamReader inputReader = new InputStreamReader(new FileInputStream(fileName), XML_ENCODING);
			reader = new BufferedReader(inputReader);
			return xs.fromXML(reader);
		} finally {
			IOUtil.close(reader);
		}
	}

	/**
	 * Requires a prior import, since it reads the holder. Prices are reset first and calc runs
	 * last, so the calculation sees the final prices, equipment flags and audit data.
	 */
	public void finalStep() {
		if (project == null) {
			return;
		}
		/** 重置材料市场价 */
		resetMaterialPrice();
		// Example: a filever of "1.01.0020" gives "0020", which is not below "0016", so the sync
		// branch runs. "1.01.0015" instead disables add-to-total for all material equipment.
		boolean fileVerMoreThan180 = checkVersion("0016");
		if (!fileVerMoreThan180) {
			cancelAddToTotal(project.getEquipmentList());
		} else {
			// syncFrom runs before the two steps below, which read the equipment list's mate and
			// user equipments.
			project.getEquipmentList().syncFrom(project.getMaterialList());
			// 将电子清单设备信息同步到系统设备
			syncInfoToSysEquipments();
			// 对系统设备设置审计对象
			buildUserEquipmentsAudit();
		}
		// Material audit items are built only when importing as audit, after equipment handling.
		if (holder.isImportDataAsAudit()) {
			CostAuditManager.getInstance().buildMaterialAuditItem(project);
		}
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		project.calc();
	}

	/**
	 * 对系统设备设置审计
	 */
	private void buildUserEquipmentsAudit() {
		// Outside audit mode, user equipments keep whatever audit state they already have.
		if (!holder.isImportDataAsAudit()) { // 不用导入审计数据
			return;
		}
		EquipmentList equipmentList = project.getEquipmentList();
		List<UserEquipment> userEquipments = equipmentList.getUserEquipments();
		if (CollectionUtil.isEmpty(userEquipments)) {
			return;
		}
		for (UserEquipment equipment : userEquipments) {
			CostAuditManager.getInstance().setEquipmentAuditData(equipment);
		}
	}

	/**
	 * 重置材料市场价
	 */
	private void resetMaterialPrice() {
		// Each tuple pairs a Material with a price captured during parsing. The prices are applied
		// first, then the list recalculates market prices from them.
		Tuples<Material, Double> tuples = holder.getRgPriceTuples();
		for (Iterator<?> iterator = tuples.iterator(); iterator.hasNext();) {
			Tuple<Material, Double> tuple = (Tuple<Material, Double>) iterator.next();
			tuple.left().setMarketPrice(tuple.right());
		}
		MaterialList materialList = project.getMaterialList();
		if (materialList != null) {
			materialList.recalcMarketPrice();
		}
	}

	/**
	 * 将电子清单设备信息同步到系统设备
	 */
	private void syncInfoToSysEquipments() {
		// Keys are material codes. Codes that the transform result cannot resolve to a Material
		// are dropped silently.
		Map<String, SysEquipmentInfo> sysEquipmentMap = holder.getSysEquipmentMap();
		if (sysEquipmentMap.isEmpty()) {
			return;
		}
		TransformResult tfResult = holder.getTransformResult();
		Set<Entry<String, SysEquipmentInfo>> entrySet = sysEquipmentMap.entrySet();
		Map<Material, SysEquipmentInfo> infoMap = CollectionUtil.createMap();
		for (Entry<String, SysEquipmentInfo> entry : entrySet) {
			String code = entry.getKey();
			Material material = tfResult.lookupMaterial(code);
			if (material == null) {
				continue;
			}
			infoMap.put(material, entry.getValue());
		}
		fillSysEquipmentInfo(infoMap);
	}

	/**
	 * 同步系统设备信息（含审计数据）
	 */
	private void fillSysEquipmentInfo(Map<Material, SysEquipmentInfo> infoMap) {
		// For each mate equipment with info: the display code overrides the device code only when
		// non-empty, while add-to-total and the transport fee rate are always overwritten.
		EquipmentList equipmentList = project.getEquipmentList();
		List<MateEquipment> mateEquipments = equipmentList.getMateEquipments();
		if (CollectionUtil.isEmpty(mateEquipments)) {
			return;
		}
		for (MateEquipment equipment : mateEquipments) {
			SysEquipmentInfo info = infoMap.get(equipment.getMaterial());
			if (info == null) {
				continue;
			}
			String dispCode = info.getDispCode();
			if (!StringUtil.isStringEmptyOrNull(dispCode)) {
				equipment.setDeviceCode(dispCode);
			}
			equipment.setNeedsAddToTotal(info.isNeedsAddToTotal());
			equipment.setTransFeeRate(info.getTransFeeRate());
			// In audit mode, audit data comes from CostAuditManager and the info's own audit
			// fields are ignored.
			if (holder.isImportDataAsAudit()) { // 导入审计数据
				CostAuditManager.getInstance().setEquipmentAuditData(equipment);
				continue;
			}
			// Otherwise a new EquipmentAudit replaces any existing one. Per-idPath usages are then
			// added to it, and null quantities are skipped.
			EquipmentAudit audit = info.transToAuditUserEquip();
			equipment.setEquipmentAudit(audit);

			Map<String, Double> sqQtyMap = info.getSqQtyMap();
			if (sqQtyMap.isEmpty()) {
				continue;
			}
			Set<Entry<String, Double>> entrySet = sqQtyMap.entrySet();
			for (Entry<String, Double> entry : entrySet) {
				String idPath = entry.getKey();
				Double qty = entry.getValue();
				if (qty != null) {
					audit.addAuditUsage(idPath, qty);
				}
			}
		}
	}

	/**
	 * Returns the text after the last dot, for example "1.02.0016" gives "0016". Null, empty or
	 * dot-free input is returned unchanged.
	 */
	private String getLastVersion(String version) {
		if (StringUtil.isStringEmptyOrNull(version)) {
			return version;
		}
		int index = version.lastIndexOf(".");
		if (index < 0) {
			return version;
		}
		return version.substring(index + 1);
	}

	/**
	 * Reads the holder's filever, not this object's fileVer field. The comparison is lexical, so
	 * it orders versions correctly only when segments have equal zero-padded width; for example
	 * "0016" is not below "0016", so the check passes. A missing version returns false.
	 */
	protected boolean checkVersion(String expectedVer) {
		String fileVer = getLastVersion(getHolder().getFilever());
		if (StringUtil.isStringEmptyOrNull(fileVer) || (fileVer.compareTo(expectedVer) < 0)) {
			return false;
		}
		return true;
	}

	/**
	 * 取消材料设备计入总价
	 */
	private void cancelAddToTotal(EquipmentList equipments) {
		// Only mate equipments are changed; user equipments keep their add-to-total setting.
		for (Equipment mateEquipment : equipments.getMateEquipments()) {
			mateEquipment.setNeedsAddToTotal(false);
		}
	}

	public void assembleCostTab(Project project) {
	}

	public void setFileVer(String fileVer) {
		// Read only by the one-argument importEqdProject, which copies it into the new holder.
		this.fileVer = fileVer;
	}

	public void setLockRefQuotaQty(boolean lockRefQuotaQty) {
		this.lockRefQuotaQty = lockRefQuotaQty;
	}

	public boolean isLockRefQuotaQty() {
		return lockRefQuotaQty;
	}

	public boolean isImportDataAsAudit() {
		return isImportDataAsAudit;
	}

	public void setImportDataAsAudit(boolean isImportDataAsAudit) {
		// Like fileVer, this is copied into the holder only by the one-argument importEqdProject.
		this.isImportDataAsAudit = isImportDataAsAudit;
	}

}
