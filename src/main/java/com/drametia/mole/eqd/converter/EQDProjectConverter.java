/*
 * XStream converter that claims the Project type and fills the Project given at construction
 * instead of creating one. unmarshal walks the child nodes depth first. It handles HEADER and
 * TPROJECT itself and hands material lists and sub projects to other converters through the
 * context, all of which share state through the EQDHolder. The audit is made sure to exist before
 * any child is read. Policies are applied only after the whole tree is read, because the rate type
 * they depend on comes from TPROJECT.
 */
package com.drametia.mole.eqd.converter;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.policy.PolicyFile;
import com.drametia.mole.eqd.policy.PolicyApplyRule;
import com.drametia.mole.eqd.util.ConvertProc;
import com.drametia.mole.eqd.util.EQDHolder;
import com.drametia.mole.eqd.util.EqdImporter;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the root of an EQD file (HYMAKEESTDOC) into the project being imported: the versions of
 * HEADER, the project settings and audit figures of TPROJECT (cost-table path, build duration, rate
 * type, total before import, locked columns, equipment price precision), the material list, every sub project
 * and the project totals, then applies the policy files the rate type calls for.
 */
public class EQDProjectConverter extends EQDBaseConverter {
	/**
	 * Maps each lock attribute of TPROJECT to the setter name the holder records. A LinkedHashMap
	 * keeps the entries in insertion order, so locks are added to the holder in this order.
	 */
	private static final Map<String, String> LOCK_COLUMNS = new LinkedHashMap<String, String>();
	static {
		LOCK_COLUMNS.put("LOCKLISTINGCODE", "setListingCodeLock");
		LOCK_COLUMNS.put("LOCKLISTINGNAME", "setListingNameLock");
		LOCK_COLUMNS.put("LOCKLISTINGFEATURE", "setListingFeatureLock");
		LOCK_COLUMNS.put("LOCKLISTINGUNIT", "setListingUnitLock");
		LOCK_COLUMNS.put("LOCKLISTINGQTY", "setListingQtyLock");
	}

	private Project project;

	public EQDProjectConverter(Project project, ConvertProc proc, EQDHolder holder) {
		super(proc, holder);
		this.project = project;
		holder.setProject(project);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class klass) {
		return Project.class.equals(klass);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Set again so that the holder points at this project for the whole read, whatever it held
		// since construction.
		getHolder().setProject(project);
		// Called for its side effect: a project without a BaseAudit gets a new one before any sub
		// project is read.
		getAudit();
		readChildren(reader, context);
		// Runs after all children are read, when the rate type from TPROJECT is already in the
		// holder.
		applyPolicy();
		return project;
	}

	/**
	 * Each child is entered by moveDown and always left by the moveUp at the end of the loop, so
	 * the reader ends on the level it started from. An unnamed node that has children is searched
	 * recursively, so HEADER or TSUBPROJECT nodes nested under any wrapper are still found.
	 */
	private void readChildren(HierarchicalStreamReader reader, UnmarshallingContext context) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = getProc().getCurrentNodeName(reader);
			if ("HEADER".equals(nodeName)) {
				readHeader(reader);
			} else if ("TPROJECT".equals(nodeName)) {
				readProjectInfo(reader);
				// TPROJECT's attributes are read first, and then its children go through the same
				// dispatch.
				readChildren(reader, context);
			} else if (isMaterialList(nodeName)) {
				// The project is passed as the object to fill, and the converter's return value is
				// ignored.
				context.convertAnother(project, MaterialList.class);
			} else if ("TSUBPROJECT".equals(nodeName)) {
				context.convertAnother(project, SubProject.class);
			} else if ("RESVALUESET".equals(nodeName)) {
				// The project's own result set is filled in place and its ZJHZ entry becomes the
				// total. The survey update runs only after the total is set.
				ValueSet resultValueSet = project.getResultValueSet();
				readValueSet(resultValueSet, reader);
				project.setTotal(ValueSetUtil.getValue("ZJHZ", resultValueSet));
				updateHJSurveyByXMLFile(project);
			} else if (reader.hasMoreChildren()) {
				readChildren(reader, context);
			}
			reader.moveUp();
		}
	}

	/** The versions of the file, which the converters of its parts depend on. */
	private void readHeader(HierarchicalStreamReader reader) {
		// An empty or missing version leaves the holder's earlier value untouched, unlike the
		// settings below, which are stored even when empty.
		String fileVer = getProc().readString(reader, "FILEVER");
		if (!StringUtil.isStringEmptyOrNull(fileVer)) {
			getHolder().setFilever(fileVer);
		}
		String exeVer = getProc().readString(reader, "EXEVER");
		if (!StringUtil.isStringEmptyOrNull(exeVer)) {
			getHolder().setExever(exeVer);
		}
	}

	/** The settings of the project node, read before its children. */
	private void readProjectInfo(HierarchicalStreamReader reader) {
		EQDHolder holder = getHolder();
		ConvertProc proc = getProc();
		holder.setCosttabPath(proc.readString(reader, "COSTTABPATH"));
		holder.setBuildDuration(proc.readString(reader, "BUILDDURATION"));
		holder.setRateType(proc.readString(reader, "RATETYPE"));
		// TOTAL is kept here as a string and read again as a double for the audit below.
		holder.setTotalPriceBeforeImport(proc.readString(reader, "TOTAL"));
		holder.setTotalIncludeJG(proc.readBoolean(reader, "TOTALINCLUDEJG"));
		String precision = proc.readString(reader, "EQUIPPRICEPREC");
		// The integer is read only when the attribute has text, so a missing precision leaves
		// whatever the holder held.
		if (!StringUtil.isStringEmptyOrNull(precision)) {
			holder.setEquipPricePrecision(proc.readInt(reader, "EQUIPPRICEPREC"));
		}
		BaseAudit audit = getAudit();
		// When importing as audit, the file's own TOTAL becomes the audit total and the audit
		// counts as calculated. Otherwise the SQTOTAL and SQCALC attributes supply both.
		if (holder.isImportDataAsAudit()) {
			audit.setAuditTotal(proc.readDouble(reader, "TOTAL"));
			audit.setCalced(true);
		} else {
			audit.setAuditTotal(proc.readDouble(reader, "SQTOTAL"));
			audit.setCalced(proc.readBoolean(reader, "SQCALC"));
		}
		for (Map.Entry<String, String> lock : LOCK_COLUMNS.entrySet()) {
			// Only locks present as attributes are recorded, so an absent lock leaves any earlier
			// setting in the holder alone.
			if (reader.getAttribute(lock.getKey()) != null) {
				holder.addLockCulumnItem(lock.getValue(), proc.readBoolean(reader, lock.getKey()));
			}
		}
	}

	/** The project's audit, which the sub projects add their audit values into. */
	private BaseAudit getAudit() {
		IAudit audit = project.getAudit();
		// instanceof is false for null, so a project with no audit, or with an audit of another
		// IAudit type, gets a fresh BaseAudit that replaces it.
		if (!(audit instanceof BaseAudit)) {
			audit = new BaseAudit();
			project.setAudit(audit);
		}
		return (BaseAudit) audit;
	}

	/**
	 * Applies the policy files of the area's rule named by the rate type. A rate type without a rule
	 * applies the cost quota's default policies, when the holder forces policies, and marks the
	 * holder so the user is told.
	 */
	private void applyPolicy() {
		EQDHolder holder = getHolder();
		PolicyApplyRule rule = EqdImporter.getPolicyApplyRule(holder);
		String costQuotaName = project.getCostQuotaName();
		String rateType = StringUtil.getStringWetherNull(holder.getRateType());
		List<PolicyFile> files = rule.getPolicyFilesByFeeRuleName(costQuotaName, rateType);
		// A null result takes the default-policy path. An empty but non-null result instead goes
		// to the second lookup and then ends at the emptiness check.
		if (files == null) {
			if (!holder.isForceAppPolicy()) {
				return;
			}
			holder.setApplyDefPolicy(true);
			files = rule.getNeedDefaultApplyPolicies(costQuotaName);
		} else {
			// The first lookup only decides the path; the files actually applied come from this
			// second lookup.
			files = rule.getNeedPolicysByFeeRuleName(costQuotaName, rateType);
		}
		if (CollectionUtil.isEmpty(files)) {
			return;
		}
		// The same list is passed as both file arguments of execute.
		project.getExecutor().execute(project, files, files);
	}

	private static boolean isMaterialList(String nodeName) {
		return nodeName != null && nodeName.toUpperCase().contains("MATERIALLIST");
	}
}
