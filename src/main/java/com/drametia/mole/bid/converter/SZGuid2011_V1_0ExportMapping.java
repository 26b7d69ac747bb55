/*
 * Translates condition names and values between the Shenzhen 2011 naming and the standard naming,
 * using two fixed maps built in the constructor. transToSZ and transToV3 return the input
 * unchanged when it has no entry. getCondSet4Export collects a spec listing's conditions and works
 * on a clone. It prefixes the sub-type name with the unit type, drops two conditions and maps each
 * name and value through transToSZ.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 深圳2011规范节点值映射工具类
 * 
 * 导出和导入时，通过映射转换条件名称和值
 */
public class SZGuid2011_V1_0ExportMapping implements ISZGuidExportMapping {

	/**
	 * Many-to-one: several project types all export as 单独土石方, so importing cannot recover which
	 * one it was.
	 */
	private Map<String, String> exportMapping;
	/**
	 * Not the inverse of exportMapping: it has fewer entries and adds 忽略 targets.
	 */
	private Map<String, String> importMapping;

	private void initExportMapping() {
		exportMapping = new HashMap<String, String>();

		// old target - new target(深圳2011 -> standard)
		exportMapping.put("劳保费类别(招标规定)", "劳保取费标准");

		// 不计 and 无 both export as an empty string.
		exportMapping.put("不计", "");

		exportMapping.put("整体发包工程", "非单独装饰及单独土石方");
		exportMapping.put("单独装饰工程", "单独装饰");
		exportMapping.put("单独土石方工程", "单独土石方");
		exportMapping.put("单独桩基础工程", "单独土石方");
		exportMapping.put("单独室外道路工程", "单独土石方");
		exportMapping.put("单独挡土墙工程", "单独土石方");
		exportMapping.put("单独附属工程", "单独土石方");
		exportMapping.put("仿古建筑工程", "单独土石方");

		exportMapping.put("缩短工期比例", "缩短工期");
		exportMapping.put("超过30%", "30%以上");
		exportMapping.put("无", "");

		exportMapping.put("税金类别", "税率");

		exportMapping.put("市区", "市区(含县级市)");
		exportMapping.put("县乡镇", "县城(乡镇)");

		// These keys match only after getCondSet4Export has prefixed the sub-type name. Type 土建
		// gives 土建_单位工程子类别, which maps to 单独施工类别.
		exportMapping.put("土建_单位工程子类别", "单独施工类别");
		exportMapping.put("安装_单位工程子类别", "单独施工类别");
		exportMapping.put("修缮_单位工程子类别", "单独施工类别");
		exportMapping.put("市政_单位工程子类别", "项目类别");
		exportMapping.put("园林_单位工程子类别", "项目类别");
		exportMapping.put("地市", "工程所在地");

	}

	private void initImportMapping() {
		importMapping = new HashMap<String, String>();

		importMapping.put("劳保取费标准", "劳保费类别(招标规定)");
		// An empty string imports as the literal combined value 不计|无.
		importMapping.put("", "不计|无");

		importMapping.put("非单独装饰及单独土石方", "整体发包工程");
		importMapping.put("单独装饰", "单独装饰工程");
		importMapping.put("单独土石方", "单独土石方工程");

		importMapping.put("缩短工期", "缩短工期比例");
		importMapping.put("30%以上", "超过30%");

		importMapping.put("税率", "税金类别");

		importMapping.put("市区(含县级市)", "市区");
		importMapping.put("县城(乡镇)", "县乡镇");

		importMapping.put("单独施工类别", "单位工程子类别");

		// 当工程子类别存在时，其它工程类型的子类别都是项目类别
		importMapping.put("项目类别", "单位工程子类别");

		// 如果同时存在单位工程子类别和单位工程类别，则单位工程类别为忽略
		importMapping.put("单位工程类别", "忽略");
		// Three names import as the marker 忽略; what that marker does is left to callers.
		importMapping.put("工程所在地", "忽略");
		importMapping.put("区县", "忽略");

	}

	public SZGuid2011_V1_0ExportMapping() {
		initExportMapping();
		initImportMapping();
	}

	@Override
	public String transToV3(String value) {
		if (importMapping == null) {
			initImportMapping();
		}
		String v3Value = importMapping.get(value);
		// Unmapped values, including null, are returned as given.
		return (v3Value == null) ? value : v3Value;
	}

	@Override
	public String transToSZ(String value, boolean isSpecValue) {
		if (exportMapping == null) {
			initExportMapping();
		}
		String sz = exportMapping.get(value);
		return (sz == null) ? value : sz;
	}

	@Override
	public CondSet getCondSet4Export(SpecListing speclisting) {
		CondSet condset = new CondSet(null, null);
		speclisting.getAllCondSet(condset);

		// 先克隆一份
		try {
			// If cloning fails, the stack trace is printed and the uncloned set is used.
			condset = condset.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		// 在此，需要进行一些特殊处理，而不影响原来的条件体系。
		Cond unitSubType = condset.getCond("单位工程子类别");
		if (unitSubType != null) {
			String type = condset.getCondValue("单位工程类别");
			// 当存在的时候
			if (type != null) {
				// For example, type 市政 renames the condition to 市政_单位工程子类别, which transToSZ later
				// maps to 项目类别.
				unitSubType.setName(new StringBuilder(type).append('_').append(unitSubType.getName()).toString());
			}
		}

		UnitProject ownerByClass = (UnitProject) speclisting.getOwnerByClass(UnitProject.class);
		// 对于所有的变量和值，需要处理成深圳的。
		List<Cond> conds = condset.getCondList();
		// With no conditions, only the sub-type rename has been applied.
		if (CollectionUtil.isEmpty(conds)) {
			return condset;
		}

		for (Iterator<Cond> iterator = conds.iterator(); iterator.hasNext();) {
			Cond cond = iterator.next();

			// 直接过滤掉标准化管理和发包面积
			if ("标准化管理".equals(cond.getName()) || "发包面积".equals(cond.getName())) {
				// Removing through the iterator keeps the iteration valid.
				iterator.remove();
				continue;
			}

			cond.setName(transToSZ(cond.getName(), false));
			cond.setValue(transToSZ(cond.getValue(), false));

			// Runs after mapping, so 地市 also qualifies. A non-empty value X becomes X地区.
			if (StringUtil.sameStr("工程所在地", cond.getName())) {
				if (!StringUtil.isStringEmptyOrNull(cond.getValue())) {
					cond.setValue(new StringBuilder(cond.getValue()).append("地区").toString());
				}
			}

		}
		return condset;
	}
}
