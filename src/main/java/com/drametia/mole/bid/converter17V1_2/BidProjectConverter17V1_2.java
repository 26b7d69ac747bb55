/*
 * Reads and writes the project level of a bid file on top of BidProjectConverter17. On writing,
 * marshal stores the project in a field so that writeTZSY can emit its id, and empty subprojects
 * are written by BidConverterUtil17V1_2. On reading, RYJXXMX records under XTXX are put in front
 * of the project's RYJ info list. TZXM values are stored in the UnmarshallingContext by readGCTZ,
 * and afterRead later applies them as building and 发包 areas. readJJGD applies GDWJ settings and
 * policy files; the project field and lastBDMC are state that no method shown here resets.
 */
package com.drametia.mole.bid.converter17V1_2;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.project.fee.ICostTabExtend;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.policy.PolicyAssistant;
import com.drametia.atom.cost.extend.policy.PolicySchemeManage;
import com.drametia.atom.cost.extend.policy.PolicySourceFactory;
import com.drametia.atom.cost.extend.policy.RGFZSManager;
import com.drametia.mole.bid.converter17.BidProjectConverter17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BidProjectConverter17V1_2 extends BidProjectConverter17 {

	/**
	 * Assigned in marshal before the superclass writes anything, because writeTZSY takes no
	 * project argument and reads the project from here.
	 */
	protected Project project;

	public BidProjectConverter17V1_2(ConvertConfig config) {
		super(config);
	}

	@Override
	protected void writeEmptySubProject(HierarchicalStreamWriter writer, Project project) {
		// Which blank node is written depends only on project.isQuotaPricingType(); the node
		// structure itself comes from BidConverterUtil17V1_2.
		BidConverterUtil17V1_2.writeBlankNode4DXGC(writer, config, project.isQuotaPricingType());
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		// This must come before super.marshal so the field already holds this project while the
		// write runs.
		this.project = (Project) source;
		super.marshal(source, writer, context);
	}

	@Override
	public void writeTZSY(HierarchicalStreamWriter writer) {
		// TZSY carries the project id as a decimal string.
		writerStr(writer, "TZSY", String.valueOf(this.project.getId()));
	}

	@Override
	protected void readOtherNode(HierarchicalStreamReader reader, Project project, String nodeName) {
		// XTXX is the only extra node name handled; any other name reaching this hook is ignored.
		if (StringUtil.sameStr("XTXX", nodeName)) {
			readXTXX(reader, project);
			// 用最后读到的标段名称设置工程概况中的标段
			setSurveyItemValue(project.getSurvey(), "标段", lastBDMC);
		}
	}

	/**
	 * Each RYJXXMX that is accepted overwrites this value, so after a read it holds the BDMC of
	 * the last item that had a GHSJ. If no item qualifies, it keeps its earlier value: empty on a
	 * new converter, or the value from a previous read.
	 */
	private String lastBDMC = "";

	private void readXTXX(HierarchicalStreamReader reader, Project project) {
		List<RYJInfoItem> readItems = new ArrayList<RYJInfoItem>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			// Each moveDown is matched by a moveUp on every path, including both continue
			// branches, so the reader ends each pass back at the XTXX level.
			if (!StringUtil.sameStr(nodeName, "RYJXX")) {
				reader.moveUp();
				continue;
			}

			// An RYJXX whose XXMW reads as empty or null is skipped along with all of its RYJXXMX
			// children.
			String strXXMW = this.readStrValue(reader, "XXMW");
			if (StringUtil.isStringEmptyOrNull(strXXMW)) {
				reader.moveUp();
				continue;
			}

			// Children other than RYJXXMX are entered and left without being read.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				nodeName = reader.getNodeName();
				if (StringUtil.sameStr(nodeName, "RYJXXMX")) {
					RYJInfoItem readRYJXXMX = readRYJXXMX(reader, project);
					if (readRYJXXMX != null) {
						readItems.add(readRYJXXMX);
					}
				}
				reader.moveUp();
			}
			reader.moveUp();
		}

		if (CollectionUtil.isEmpty(readItems)) {
			return;
		}

		// 按读取顺序插入到已有信息之前
		for (int i = readItems.size() - 1; i >= 0; i--) {
			// Inserting at index 0 while walking backwards keeps the read order ahead of the
			// existing items: read [A,B] with existing [X] gives [B,X] after the first step and
			// [A,B,X] after the second.
			project.getRYJInfo().getInfoItems().add(0, readItems.get(i));
		}
	}

	private RYJInfoItem readRYJXXMX(HierarchicalStreamReader reader, Project project) {

		// GHSJ acts as the gate. Without it the record yields null, readXTXX drops it, and
		// lastBDMC is left unchanged.
		String ghsj = readStrValue(reader, "GHSJ");
		if (StringUtil.isStringEmptyOrNull(ghsj)) {
			return null;
		}
		RYJInfoItem ryjInfoItem = new RYJInfoItem();
		readRYJInfoAttr(reader, ryjInfoItem);
		lastBDMC = ryjInfoItem.getBd();
		return ryjInfoItem;
	}

	/**
	 * Copies each attribute onto its setter without validation, so a missing attribute is stored
	 * as whatever readStrValue returns for it.
	 */
	protected void readRYJInfoAttr(HierarchicalStreamReader reader, RYJInfoItem ryjInfoItem) {

		ryjInfoItem.setGhSJ(readStrValue(reader, "GHSJ"));
		ryjInfoItem.setCpuNo(readStrValue(reader, "CPUXLH"));
		ryjInfoItem.setMemNo(readStrValue(reader, "NCXLH"));
		ryjInfoItem.setHardDiskNo(readStrValue(reader, "YPXLH"));
		ryjInfoItem.setIpAddr(readStrValue(reader, "IPDZ"));
		ryjInfoItem.setMacNo(readStrValue(reader, "WKDZ"));
		ryjInfoItem.setLockNo(readStrValue(reader, "JMSXLH"));
		ryjInfoItem.setSoftwareVer(readStrValue(reader, "RJBBH"));
		ryjInfoItem.setPrjName(readStrValue(reader, "ZBXMMC"));
		ryjInfoItem.setBd(readStrValue(reader, "BDMC"));
		ryjInfoItem.setTbr(readStrValue(reader, "TBRMC"));
		ryjInfoItem.setRjgsmc(readStrValue(reader, "RJGSMC"));
	}

	/**
	 * @description 读取TZXM中的建筑面积、取费层次、发包信息和发包面积，暂存到上下文中
	 * @param reader
	 * @param project
	 * @param context
	 */
	@Override
	protected void readGCTZ(HierarchicalStreamReader reader, final Project project, final UnmarshallingContext context) {

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Only TZXM children whose TZMC is one of four names are kept, each stored in the
			// context under that same name; every other child is skipped.
			if ("TZXM".equals(reader.getNodeName())) {
				String mc = reader.getAttribute("TZMC");
				if ("建筑面积信息".equals(mc)) {
					String mj = reader.getAttribute("TZNR");
					// TZNR is split without a null check. String.split also drops trailing empty
					// parts, so "100,," gives one entry, and the count check in handleJZMJ then
					// fails against two spec listings.
					String[] mjArr = mj.split(",");
					context.put("建筑面积信息", mjArr);
				} else if ("取费层次".equals(mc)) {
					context.put("取费层次", reader.getAttribute("TZNR"));
				} else if ("发包信息".equals(mc)) {
					context.put("发包信息", reader.getAttribute("TZNR"));
				} else if ("发包面积信息".equals(mc)) {
					String mj = reader.getAttribute("TZNR");
					String[] mjArr = mj.split(",");
					context.put("发包面积信息", mjArr);
				}
			}
			reader.moveUp();
		}
	}

	@Override
	protected void afterRead(final UnmarshallingContext context, final Project project) {
		// Each handler returns early when its own context entries are missing, so a file with no
		// matching TZXM items leaves the project unchanged.
		this.handleJZMJ(context, project);
		this.handleFBMJ(context, project);
	}


	/**
	 * Does nothing when the survey has no 发包面积 item. A failure in calcExpr is printed and
	 * swallowed, so the edit value stays set even if recalculation fails.
	 */
	private void setFBAreaSurvey(Survey survey, String area) {
		SurveyItem item = survey.getItemByName("发包面积");
		if (item == null) {
			return;
		}
		item.setEditValue(area);

		try {
			item.calcExpr();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	private void handleFBMJ(final UnmarshallingContext context, final Project project) {
		Object mj = context.get("发包面积信息");
		if (mj == null) {
			return;
		}
		String[] mjArr = (String[]) mj;

		List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
		// Areas are matched to units by position, so the counts must be equal. A mismatch, or
		// having no units, skips both the areas and the 发包 grouping below.
		if (CollectionUtil.isEmpty(units) || units.size() != mjArr.length) {
			return;
		}
		int i = 0;
		boolean isUnitCost = project.isUnitCost();
		for (Iterator iterator = units.iterator(); iterator.hasNext();) {
			UnitProject unit = (UnitProject) iterator.next();
			CondSet condSet = unit.getCondSet();
			String area = mjArr[i++];
			condSet.setCondValue("发包面积", area);

			// In unit-cost projects the area goes into the first SpecListing's survey and the unit
			// survey is then recalculated, so each unit needs at least one SpecListing for get(0).
			// Otherwise the area goes straight into the unit's own survey.
			if (isUnitCost) {
				List<SpecListing> speclistings = unit.getChildrenByClass(SpecListing.class);
				SpecListing specListing = speclistings.get(0);
				setFBAreaSurvey(specListing.getSurvey(), area);
				unit.getSurvey().calcSurvey();
			} else {
				setFBAreaSurvey(unit.getSurvey(), area);
			}
		}

		// 针对每个单位工程设置发包数据
		Object fb = context.get("发包信息");
		if (fb == null) {
			return;
		}
		String fbInfo = (String) fb;
		// Groups are separated by ';' and each group is a comma list of zero-based unit indexes.
		// With three units, "0,1;2" gives 发包1 holding the ids of units 0 and 1, and 发包2 holding
		// the id of unit 2.
		String[] fbSplits = fbInfo.split(";");

		int fbNo = 1;
		for (String fbSplit : fbSplits) {
			// An empty segment does not use up a group number, so "0;;1" still yields 发包1 and 发包2.
			if (StringUtil.isStringEmptyOrNull(fbSplit)) {
				continue;
			}
			String[] unitIdxs = fbSplit.split(",");
			List<Long> uids = new ArrayList<Long>();
			for (String unitIdx : unitIdxs) {
				// A non-numeric index makes parseInt throw NumberFormatException. An out-of-range
				// index is dropped, but its group is still added, possibly with an empty list.
				int idx = Integer.parseInt(unitIdx);
				if (idx >= 0 && idx < units.size()) {
					uids.add(Long.valueOf(units.get(idx).getId()));
				}
			}
			project.addCachFBUnitProject("发包" + fbNo, uids);
			fbNo++;
		}

	}

	private void handleJZMJ(final UnmarshallingContext context, final Project project) {
		Object qf = context.get("取费层次");
		if (qf == null) {
			return;
		}
		// Building areas apply only when the pricing level matches the project kind: 单位工程取费 for
		// unit-cost projects, 分部工程取费 otherwise.
		boolean same = (project.isUnitCost() ? "单位工程取费".equals(qf) : "分部工程取费".equals(qf));
		if (!same) {
			return;
		}

		Object mj = context.get("建筑面积信息");
		if (mj == null) {
			return;
		}
		String[] mjArr = (String[]) mj;

		// Areas are assigned to SpecListings by position and require exactly one area per listing.
		List<SpecListing> specs = project.getChildrenByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specs) || specs.size() != mjArr.length) {
			return;
		}
		int i = 0;
		for (Iterator iterator = specs.iterator(); iterator.hasNext();) {
			SpecListing spec = (SpecListing) iterator.next();
			SurveyUtil.setSurveyValue(spec.getSurvey(), "建筑面积", mjArr[i++]);
		}
	}

	@Override
	protected void readJJGD(HierarchicalStreamReader reader, Project project, UnmarshallingContext context) {
		List<String> lstcontPolicy = new ArrayList<String>();
		String policySchema = null;
		String areaSchema = null;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("GDWJ".equals(reader.getNodeName())) {
				String name = reader.getAttribute("WJM");
				String bz = reader.getAttribute("BZ");
				// This check runs first, so a GDWJ with a numeric BZ is always treated as a labour
				// index and never reaches the branches below. A WJM of 人工指数调整 is passed on as 自定义,
				// and other names are passed on as they are.
				if (NumberUtil.isDouble(bz)) {
					RGFZSManager.setRGFZS(project, bz, (StringUtil.sameStr("人工指数调整", name) ? "自定义" : name));
				} else if (StringUtil.sameStr("甲供不计入子目单价", name)) {
					// Boolean.valueOf gives true only for "true" in any letter case; every other
					// value, including null, gives false.
					Boolean excludeJG = Boolean.valueOf(bz);
					project.getProjectParam().setBoolParam("EXCLUDE_JG", excludeJG);

					// 不导入招标政策文件时，按当前计费文件重新执行，并按需加入甲供计费扩展
					if (!config.isImportZBPolicys()) {
						// The policies are re-run as soon as this entry is read, before the
						// remaining GDWJ entries are seen, and the same list is passed as both
						// arguments to execute.
						PolicyExecutor executor = project.getExecutor();
						List<PolicyFile> intactFiles = PolicyAssistant.getIntactFiles(
								project.getCostQuotaName(), executor.getLastPolicyFiles());
						if (excludeJG != null && excludeJG.booleanValue()) {
							ICostTabExtend service = ServiceFactory
								.createService(ICostTabExtend.class);
							PolicyFile ejgPolicy = service.getEJGCostTabExtend(project
								.getCostQuotaName());
							if (ejgPolicy != null) {
								intactFiles.add(ejgPolicy);
							}
						}
						executor.execute(project, intactFiles, intactFiles);
					}
				} else if (StringUtil.sameStr(PolicySchemeManage.POLICY_SCHEME_TITLE, name)) {
					policySchema = bz;
				} else if (StringUtil.sameStr(PolicySchemeManage.POLICY_AREA_SCHEME_TITLE, name)) {
					areaSchema = bz;
				} else if (name != null) {
					lstcontPolicy.add(name);
				}
			}
			reader.moveUp();
		}

		// Without tender-policy import, only the labour index and EXCLUDE_JG take effect, and the
		// scheme names and collected names are discarded.
		if (!config.isImportZBPolicys()) {
			return;
		}
		// When both scheme names are present the scheme pair is applied. Otherwise the collected
		// names are run and the scheme names are inferred; for example, a policy scheme with no
		// area scheme goes to dealPolicy.
		if (!StringUtil.hasEmpty(new String[] { policySchema, areaSchema })) {
			doExcSchema(project, policySchema, areaSchema);
		} else {
			dealPolicy(project, lstcontPolicy, policySchema, areaSchema);
		}
	}

	/**
	 * Throws if either scheme is unknown for the project's cost quota. Otherwise it runs the
	 * scheme's policies followed by the area policies. Both names are stored only after exePolicys
	 * returns, so a failure leaves the parameters untouched.
	 */
	private void doExcSchema(Project project, String policySchema, String areaSchema) {
		if (!PolicySchemeManage.getInstance().hasPolicySchema(project.getCostQuotaName(),
				policySchema)
				|| !PolicySchemeManage.getInstance().hasAreaSchema(project.getCostQuotaName(),
						areaSchema)) {
			throw new RemoteBusinessException(
					"没有找到匹配的政策文件方案，请确认软件版本是否匹配！");
		}
		List<String> policies = new ArrayList<String>();
		List<String> Policies = PolicySchemeManage.getInstance().getPoliciesByName(
				project.getCostQuotaName(), policySchema);
		if (!CollectionUtil.isEmpty(Policies)) {
			policies.addAll(Policies);
		}
		List<String> areaPolicies = PolicySchemeManage.getInstance().getAreaPolicies(
				project.getCostQuotaName(), areaSchema);
		if (!CollectionUtil.isEmpty(areaPolicies)) {
			policies.addAll(areaPolicies);
		}
		exePolicys(project, policies);
		project.getProjectParam().setStringParam("POLICY_SCHEME",
				policySchema);
		project.getProjectParam().setStringParam("POLICY_AREA_SCHEME",
				areaSchema);
	}

	/**
	 * Undoes the previously executed policy set whenever there is one, even when the new list is
	 * empty, so an empty list ends with nothing re-applied. Every name must resolve or the call
	 * throws, which happens after the undo has already run.
	 */
	private void exePolicys(Project project, List<String> policies) throws RemoteBusinessException {
		List<PolicyFile> lastPolicyFiles = project.getExecutor().getLastPolicyFiles();
		if (!CollectionUtil.isEmpty(lastPolicyFiles)) {
			List<PolicyFile> undoFiles = PolicyAssistant.getIntactFiles(
					project.getCostQuotaName(), lastPolicyFiles);
			project.getExecutor().undoPolicyFiles(project, undoFiles);
		}
		if (CollectionUtil.isEmpty(policies)) {
			return;
		}
		PolicySourceFactory factory = PolicySourceFactory.get(project.getCostQuotaName());
		List<PolicyFile> policyFiles = new ArrayList<PolicyFile>();
		for (String policy : policies) {
			PolicyFile policyFile = factory.getPolicyByName(policy);
			if (policyFile == null) {
				throw new RemoteBusinessException(
						"没有找到匹配的政策文件，请确认软件版本是否匹配！");
			}
			policyFiles.add(policyFile);
		}
		// EXCLUDE_JG holds the value set earlier in this readJJGD loop if the file had that entry;
		// otherwise it holds whatever the project already had.
		boolean excludeJG = project.getProjectParam().getBoolParam(
				"EXCLUDE_JG");
		if (excludeJG) {
			ICostTabExtend service = ServiceFactory
					.createService(ICostTabExtend.class);
			PolicyFile ejgPolicy = service.getEJGCostTabExtend(project
					.getCostQuotaName());
			if (ejgPolicy != null) {
				policyFiles.add(ejgPolicy);
			}
		}
		project.getExecutor().execute(project, policyFiles, policyFiles);
	}

	private void dealPolicy(Project project, List<String> lstcontPolicy, String policySchema,
			String areaSchema) {
		exePolicys(project, lstcontPolicy);
		setPolicySchema(project, lstcontPolicy, policySchema, areaSchema);
	}

	/**
	 * Records the scheme names that match the files just run. With only a policy scheme read, it
	 * keeps that scheme and searches the area schemes; with only an area scheme, it searches the
	 * other way. Otherwise it tries every pair, and the first match wins. When nothing matches,
	 * the searched names fall back to PERSONAL_SCHEME. An empty cost quota name sets nothing.
	 */
	private void setPolicySchema(final Project project, final List<String> lstcontPolicy,
			String readPolicySchema, String readAreaSchema) {
		String costQuotaName = project.getCostQuotaName();
		if (StringUtil.isStringEmptyOrNull(costQuotaName)) {
			return;
		}
		List<String> policySchemas = PolicySchemeManage.getInstance().getPolicySchemes(
				costQuotaName);
		List<String> areaSchemas = PolicySchemeManage.getInstance()
				.getAreaPolicySchemes(costQuotaName);
		if (!StringUtil.isStringEmptyOrNull(readPolicySchema)
				&& StringUtil.isStringEmptyOrNull(readAreaSchema)) {
			project.getProjectParam().setStringParam("POLICY_SCHEME",
					readPolicySchema);
			for (String areaPolicySchema : areaSchemas) {
				if (samePolicyFiles(costQuotaName, readPolicySchema, areaPolicySchema,
						lstcontPolicy)) {
					project.getProjectParam().setStringParam(
							"POLICY_AREA_SCHEME", areaPolicySchema);
					return;
				}
			}
			project.getProjectParam().setStringParam("POLICY_AREA_SCHEME",
					PolicySchemeManage.PERSONAL_SCHEME);
		} else if (StringUtil.isStringEmptyOrNull(readPolicySchema)
				&& !StringUtil.isStringEmptyOrNull(readAreaSchema)) {
			project.getProjectParam().setStringParam(
					"POLICY_AREA_SCHEME", readAreaSchema);
			for (String policySchema : policySchemas) {
				if (samePolicyFiles(costQuotaName, policySchema, readAreaSchema, lstcontPolicy)) {
					project.getProjectParam().setStringParam(
							"POLICY_SCHEME", policySchema);
					return;
				}
			}
			project.getProjectParam().setStringParam("POLICY_SCHEME",
					PolicySchemeManage.PERSONAL_SCHEME);
		} else {
			for (String policySchema : policySchemas) {
				for (String areaPolicySchema : areaSchemas) {
					if (samePolicyFiles(costQuotaName, policySchema, areaPolicySchema,
							lstcontPolicy)) {
						project.getProjectParam().setStringParam(
								"POLICY_SCHEME", policySchema);
						project.getProjectParam().setStringParam(
								"POLICY_AREA_SCHEME", areaPolicySchema);
						return;
					}
				}
			}
			project.getProjectParam().setStringParam("POLICY_SCHEME",
					PolicySchemeManage.PERSONAL_SCHEME);
			project.getProjectParam().setStringParam("POLICY_AREA_SCHEME",
					PolicySchemeManage.PERSONAL_SCHEME);
		}
	}

	/**
	 * Compares the scheme's policies, plus the area policies when areaSchema is non-null, with the
	 * given names. The check is size equality plus one-way containment, so [a,b] against [b,a] is
	 * true, and [a,a] against [a,b] is also true.
	 */
	private boolean samePolicyFiles(String costQuotaName, String policyScheme, String areaSchema,
			List<String> policyFiles) {
		if (StringUtil.isStringEmptyOrNull(policyScheme)) {
			return false;
		}
		List<String> policyNames = new ArrayList<String>();
		List<String> Policies = PolicySchemeManage.getInstance().getPoliciesByName(costQuotaName,
				policyScheme);
		if (!CollectionUtil.isEmpty(Policies)) {
			policyNames.addAll(Policies);
		}
		if (areaSchema != null) {
			List<String> areaPolicies = PolicySchemeManage.getInstance().getAreaPolicies(
					costQuotaName, areaSchema);
			if (!CollectionUtil.isEmpty(areaPolicies)) {
				policyNames.addAll(areaPolicies);
			}
		}
		if (CollectionUtil.isEmpty(policyNames)) {
			return false;
		}
		if (policyNames.size() == policyFiles.size()) {
			for (String policyName : policyNames) {
				boolean found = false;
				for (String policyFile : policyFiles) {
					if (policyName.equals(policyFile)) {
						found = true;
					}
				}
				if (!found) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

}
