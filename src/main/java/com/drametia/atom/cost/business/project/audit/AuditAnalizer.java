/*
 * Holds a project's user audit parameters by name and turns ${group.field} placeholders of a
 * report template into text. Parameters are added over listings, whole cost tables or fee lines,
 * each with keys naming its places. beforeCalcParam then clears their values and indexes them by
 * item id path and key in cacheMaps, so an analysis can add place values into each. getParamValue
 * splits a placeholder into group and field. It answers from the project's survey items, from
 * audit marks via getTagValue, or from a parameter's summed values formatted to two decimals.
 */
package com.drametia.atom.cost.business.project.audit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.audit.AuditTag;
import com.drametia.atom.cost.business.audit.AuditTagAnalyzeResult;
import com.drametia.atom.cost.business.audit.AuditTagManager;
import com.drametia.atom.cost.business.audit.TagAuditAnalyze;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

/**
 * The audit parameters of a project for the audit report: the project description items, the user's
 * parameters over listings, cost tables and fee lines, and the audit marks. A parameter is written
 * ${group.field} in a report template.
 */
public class AuditAnalizer {

	private Project project;

	private AuditExportConfig config;

	/**
	 * Insertion-ordered, so getAuditParamTuples lists parameters in the order they were added;
	 * adding under an existing name replaces the earlier parameter.
	 */
	private Map<String, BaseAuditParam> params = new LinkedHashMap<String, BaseAuditParam>();

	private AuditTagManager tagMgr = new AuditTagManager();

	/**
	 * Built by beforeCalcParam. The outer key is the parameter's owner id path, or the key itself
	 * for listing parameters, and the inner key is the place key. A place shared by several
	 * parameters lists them all.
	 */
	private transient Map<String, Map<String, List<BaseAuditParam>>> cacheMaps;

	public AuditAnalizer(Project project) {
		this.project = project;
	}

	public Project getProject() {
		return project;
	}

	public AuditExportConfig getConfig() {
		return config;
	}

	public void setConfig(AuditExportConfig config) {
		this.config = config;
	}

	public AuditTagManager getTagMgr() {
		if (tagMgr == null) {
			tagMgr = new AuditTagManager();
		}
		return tagMgr;
	}

	private Map<String, BaseAuditParam> getParams() {
		if (params == null) {
			params = new LinkedHashMap<String, BaseAuditParam>();
		}
		return params;
	}

	public BaseAuditParam getAuditParam(String name) {
		return name == null ? null : getParams().get(name);
	}

	/**
	 * Only ValueSet instances are added and other IValueSet kinds are skipped; a null or empty
	 * list adds nothing and leaves the parameter's isCalced false.
	 */
	private static void addInitial(BaseAuditParam param, List<IValueSet> valueSets) {
		if (valueSets == null) {
			return;
		}
		for (IValueSet vs : valueSets) {
			if (vs instanceof ValueSet) {
				param.add((ValueSet) vs);
			}
		}
	}

	/** A parameter over listings: each listing is its own place. */
	public BaseAuditParam addParam(String name, List<Listing> listings, List<IValueSet> valueSets) {
		// A null owner path marks a listing parameter, so beforeCalcParam uses each listing's id
		// path as the outer key.
		BaseAuditParam param = new BaseAuditParam(name, null);
		if (listings != null) {
			for (Listing listing : listings) {
				param.getKeys().add(listing.getIDPath());
			}
		}
		addInitial(param, valueSets);
		getParams().put(name, param);
		return param;
	}

	/** A parameter over whole cost tables of an item. */
	public BaseAuditParam addParam(String name, String idPath, List<CostTab> costTabs, List<IValueSet> valueSets) {
		List<String> codes = new ArrayList<String>();
		if (costTabs != null) {
			for (CostTab tab : costTabs) {
				codes.add(tab.getCode());
			}
		}
		return addCostTabParam(name, idPath, codes, valueSets);
	}

	/** A parameter over whole cost tables of an item, given by their codes. */
	public BaseAuditParam addCostTabParam(String name, String idPath, List<String> costTabCodes,
			List<IValueSet> valueSets) {
		BaseAuditParam param = new BaseAuditParam(name, idPath);
		if (costTabCodes != null) {
			param.getKeys().addAll(costTabCodes);
		}
		addInitial(param, valueSets);
		getParams().put(name, param);
		return param;
	}

	/** A parameter over fee lines of an item's cost tables, keyed "table code.line code", with the lines' remarks. */
	public BaseAuditParam addParam(String name, String idPath, List<FlatCalcCostItem> items, List<IValueSet> valueSets,
			List<String> remarks) {
		CostTabItemAuditParam param = new CostTabItemAuditParam(name, idPath);
		if (items != null) {
			for (FlatCalcCostItem item : items) {
				CostTab tab = item.getOwnerCostTab();
				// A line with no owning table gets an empty table code, so line "B1" is keyed
				// ".B1"; under table "A" it is keyed "A.B1".
				String tabCode = tab == null ? "" : tab.getCode();
				param.getKeys().add(tabCode + "." + item.getCode());
			}
		}
		if (remarks != null) {
			for (String remark : remarks) {
				// Null and empty remarks are dropped here, and addRemark also drops duplicates.
				if (remark != null && remark.length() > 0) {
					param.addRemark(remark);
				}
			}
		}
		addInitial(param, valueSets);
		getParams().put(name, param);
		return param;
	}

	/** Deletes a user parameter; false for a name that is none (e.g. a project description item). */
	public boolean deleteParam(String name) {
		return getParams().remove(name) != null;
	}

	public void clearParam() {
		getParams().clear();
	}

	/** The project description group and its item names. */
	public Tuple<String, String[]> getSurveyParamTuple() {
		List<String> names = new ArrayList<String>();
		// Items without a name are left out, and a missing project or survey gives the group with
		// no names.
		Survey survey = project == null ? null : project.getSurvey();
		if (survey != null) {
			for (SurveyItem item : survey.getSurveyItems()) {
				if (item.getName() != null) {
					names.add(item.getName());
				}
			}
		}
		return Tuple.of(AuditAnalizerConstant.SURVEY_PARAM_GROUP, names.toArray(new String[names.size()]));
	}

	/** Each user parameter with its fields. */
	public Tuples<String, String[]> getAuditParamTuples() {
		Tuples<String, String[]> result = new Tuples<String, String[]>();
		for (BaseAuditParam param : getParams().values()) {
			result.add(param.getName(), param.getFields());
		}
		return result;
	}

	public String getDispalyParamName(String group, String field) {
		// E.g. group "p1" and field "审前造价" give "${p1.审前造价}".
		return AuditAnalizerConstant.PARAM_PREFIX + group + "." + field + AuditAnalizerConstant.PARAM_SUFFIX;
	}

	public String getDispalyAuditTagName(String tagName, String field) {
		// Tag "T1" and field "说明" give "${审核标签.T1.说明}", which getParamValue splits back into the
		// tag group and the field.
		return getDispalyParamName(AuditAnalizerConstant.AUDIT_TAG_GROUP + "." + tagName, field);
	}

	/** Clears the parameters' values and indexes them by place for the analysis to fill. */
	public void beforeCalcParam() {
		cacheMaps = new LinkedHashMap<String, Map<String, List<BaseAuditParam>>>();
		for (BaseAuditParam param : getParams().values()) {
			// Resetting here keeps values from an earlier analysis out of the new one. Because the
			// whole index is rebuilt, parameters added or deleted since the last call are picked
			// up.
			param.reset();
			for (String key : param.getKeys()) {
				String outer = param.getOwnerIDPath() != null ? param.getOwnerIDPath() : key;
				Map<String, List<BaseAuditParam>> inner = cacheMaps.get(outer);
				if (inner == null) {
					inner = new LinkedHashMap<String, List<BaseAuditParam>>();
					cacheMaps.put(outer, inner);
				}
				List<BaseAuditParam> list = inner.get(key);
				if (list == null) {
					list = new ArrayList<BaseAuditParam>();
					inner.put(key, list);
				}
				list.add(param);
			}
		}
	}

	public Map<String, Map<String, List<BaseAuditParam>>> getCacheMaps() {
		if (cacheMaps == null) {
			// When no index exists yet, this runs beforeCalcParam, which also clears every
			// parameter's values.
			beforeCalcParam();
		}
		return cacheMaps;
	}

	/** The project's audit marks with their listings and differences. */
	public TagAuditAnalyze getTagAuditAnalyze() {
		TagAuditAnalyze analyze = new TagAuditAnalyze();
		if (project != null) {
			// A null project yields an empty analysis.
			analyze.analyze(project);
		}
		return analyze;
	}

	/** The text a ${group.field} placeholder stands for; the placeholder itself when it names nothing. */
	public String getParamValue(String displayName) {
		if (displayName == null) {
			return "";
		}
		String body = displayName;
		if (body.startsWith(AuditAnalizerConstant.PARAM_PREFIX) && body.endsWith(AuditAnalizerConstant.PARAM_SUFFIX)) {
			// The fixed 2 and 1 are the lengths of PARAM_PREFIX and PARAM_SUFFIX; a name without
			// both markers is parsed as it is.
			body = body.substring(2, body.length() - 1);
		}
		// Splitting at the last dot lets a group hold dots: "审核标签.T1.说明" gives group "审核标签.T1" and
		// field "说明".
		int dot = body.lastIndexOf('.');
		// With no dot, or a leading dot that would leave an empty group, the input is returned
		// unchanged, placeholder markers included.
		if (dot <= 0) {
			return displayName;
		}
		String group = body.substring(0, dot);
		String field = body.substring(dot + 1);
		if (AuditAnalizerConstant.SURVEY_PARAM_GROUP.equals(group)) {
			Survey survey = project == null ? null : project.getSurvey();
			SurveyItem item = survey == null ? null : survey.getItemByName(field);
			// An unknown survey item, or one without a value, gives an empty string rather than
			// the placeholder.
			return item == null || item.getValue() == null ? "" : item.getValue();
		}
		if (group.startsWith(AuditAnalizerConstant.AUDIT_TAG_GROUP + ".")) {
			return getTagValue(group.substring(AuditAnalizerConstant.AUDIT_TAG_GROUP.length() + 1), field);
		}
		BaseAuditParam param = getAuditParam(group);
		if (param == null) {
			// An unknown parameter name returns the input unchanged, while an unknown field of a
			// known parameter formats to "0.00" because getValue reads it as 0.
			return displayName;
		}
		if (param instanceof CostTabItemAuditParam && CostTabItemAuditParam.REMARK_FIELD.equals(field)) {
			return ((CostTabItemAuditParam) param).getRemarkText();
		}
		return format(param.getValue(field));
	}

	private String getTagValue(String tagName, String field) {
		if ("名称".equals(field)) {
			return tagName;
		}
		if ("说明".equals(field)) {
			AuditTag tag = getTagMgr().find(tagName);
			return tag == null || tag.getRemark() == null ? "" : tag.getRemark();
		}
		if ("核增核减".equals(field)) {
			// Each call builds and runs a fresh TagAuditAnalyze over the project; a mark with no
			// result gives "0.00".
			AuditTagAnalyzeResult result = getTagAuditAnalyze().getaTagListingMap().get(tagName);
			return format(result == null ? 0 : result.getTotalDiff());
		}
		if ("清单结论".equals(field)) {
			return "清单核增核减信息，详见导出审核报告";
		}
		// Any field outside AUDITTAGFIELDS gives an empty string.
		return "";
	}

	private static String format(double value) {
		// Going through String.valueOf keeps the double's shortest decimal form before rounding
		// half up, so 2.345 becomes "2.35" and 1.0E7 becomes "10000000.00". NaN or an infinity
		// makes the BigDecimal constructor throw NumberFormatException.
		return new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP)
				.toPlainString();
	}
}
