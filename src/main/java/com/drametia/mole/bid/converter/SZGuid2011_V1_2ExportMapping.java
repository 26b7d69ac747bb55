/*
 * Translates condition names and values between the program's internal form and an export form
 * using fixed lookup tables, and rewrites a spec listing's condition set for export. The
 * constructor fills all three maps; transToSZ reads the export and spec-value tables, and
 * transToV3 reads the import table. getCondSet4Export copies the listing's conditions and prefixes
 * the sub-type condition's name with the unit type value. It then drops, renames, revalues or
 * splits each condition through transToSZ, using isPTArea to pick the location value.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SZGuid2011_V1_2ExportMapping implements ISZGuidExportMapping {

	/**
	 * Keys are internal names or values. Where a key is absent, transToSZ returns the input
	 * unchanged. A value joined by "@" names several target conditions.
	 */
	private Map<String,String> exportMapping;
	
	/**
	 * Used for the reverse direction by transToV3. Some values hold alternatives joined by "|",
	 * and they are returned as one unsplit string.
	 */
	private Map<String,String> importMapping;
	
	/**
	 * Keys are a target condition name, then "_", then an internal value, as built in
	 * getCondSet4Export. An absent key makes transToSZ return "" rather than the input.
	 */
	private Map<String,String> specValueMapping;
	
	private void initExportMapping(){
		exportMapping = new HashMap<String,String>();
		exportMapping.put("劳保费类别(招标规定)", "劳保取费标准");
		exportMapping.put("不计", "");
		
		exportMapping.put("整体发包工程", "非单独装饰及单独土石方");
		exportMapping.put("单独装饰工程", "单独发包的装饰工程(含附属安装)");
		exportMapping.put("单独土石方工程", "单独发包的土石方工程(含爆破)");
		exportMapping.put("单独桩基础工程", "非单独装饰及单独土石方");
		exportMapping.put("桩基础工程", "非单独装饰及单独土石方");
		exportMapping.put("单独室外道路工程", "非单独装饰及单独土石方");
		exportMapping.put("单独挡土墙工程", "非单独装饰及单独土石方");
		exportMapping.put("单独附属工程", "非单独装饰及单独土石方");
		exportMapping.put("仿古建筑工程", "非单独装饰及单独土石方");
		exportMapping.put("室外总体工程", "非单独装饰及单独土石方");
				
		exportMapping.put("缩短工期比例", "缩短工期");
		exportMapping.put("超过30%", "30%以上");
		exportMapping.put("无", "");
		exportMapping.put("税金类别", "税率");
		exportMapping.put("市区", "市区(含县级市)");
		exportMapping.put("县乡镇", "县城(乡镇)");
		// These "@" values make getCondSet4Export replace the prefixed sub-type condition with one
		// new condition per part.
		exportMapping.put("土建_单位工程子类别", "单独施工类别@项目类别");
		exportMapping.put("安装_单位工程子类别", "单独施工类别@项目类别");
		exportMapping.put("修缮_单位工程子类别", "单独施工类别@项目类别");
		exportMapping.put("市政_单位工程子类别", "项目类别");
		exportMapping.put("园林_单位工程子类别", "项目类别");
		exportMapping.put("地市", "工程所在地");
		
		exportMapping.put("园林建筑工程", "园林建筑");
		
		specValueMapping = new HashMap<>();
		specValueMapping.put("单独施工类别_整体发包工程", "非单独装饰及单独土石方");
		specValueMapping.put("单独施工类别_单独装饰工程", "单独发包的装饰工程(含附属安装)");
		specValueMapping.put("单独施工类别_单独土石方工程", "单独发包的土石方工程(含爆破)");
		specValueMapping.put("单独施工类别_单独桩基础工程", "非单独装饰及单独土石方");
		specValueMapping.put("单独施工类别_桩基础工程", "非单独装饰及单独土石方");
		specValueMapping.put("单独施工类别_单独室外道路工程", "非单独装饰及单独土石方");
		specValueMapping.put("单独施工类别_单独挡土墙工程", "非单独装饰及单独土石方");
		specValueMapping.put("单独施工类别_单独附属工程", "非单独装饰及单独土石方");
		specValueMapping.put("单独施工类别_仿古建筑工程", "非单独装饰及单独土石方");
		specValueMapping.put("单独施工类别_室外总体工程", "非单独装饰及单独土石方");
		specValueMapping.put("单独施工类别_构筑物工程", "非单独装饰及单独土石方");
		specValueMapping.put("单独施工类别_无", "");
		
		specValueMapping.put("项目类别_单独桩基础工程", "桩基础工程");
		specValueMapping.put("项目类别_桩基础工程", "桩基础工程");
		specValueMapping.put("项目类别_室外总体工程", "室外总体工程");
		specValueMapping.put("项目类别_单独室外道路工程", "室外总体工程");
		specValueMapping.put("项目类别_单独挡土墙工程", "室外总体工程");
		specValueMapping.put("项目类别_单独附属工程", "室外总体工程");
		specValueMapping.put("项目类别_构筑物工程", "构筑物");
		specValueMapping.put("项目类别_无", "");
		
		
	}
	
	private void initImportMapping(){
		importMapping = new HashMap<String,String>();
		importMapping.put("劳保取费标准", "劳保费类别(招标规定)");
		// The empty key maps back to a "|"-joined pair, which transToV3 returns as is.
		importMapping.put("", "不计|无");
		

		importMapping.put("未实行", "无|未实行");
		importMapping.put("非单独装饰及单独土石方", "整体发包工程");
		importMapping.put("单独装饰", "单独装饰工程");
		importMapping.put("构筑物", "构筑物工程");
		importMapping.put("构筑物工程", "构筑物工程");
		importMapping.put("单独发包的装饰工程(含附属安装)", "单独装饰工程");
		importMapping.put("单独土石方", "单独土石方工程");
		importMapping.put("单独发包的土石方工程(含爆破)", "单独土石方工程");
		importMapping.put("园林建筑", "园林建筑工程");
		importMapping.put("桩基础工程", "桩基础工程|单独桩基础工程");
		
		importMapping.put("缩短工期", "缩短工期比例");
		importMapping.put("30%以上", "超过30%");
		importMapping.put("税率", "税金类别");
		importMapping.put("市区(含县级市)", "市区");
		importMapping.put("县城(乡镇)", "县乡镇");
		importMapping.put("单独施工类别", "单位工程子类别");
		importMapping.put("项目类别", "单位工程子类别");
		importMapping.put("单位工程类别", "忽略");
		importMapping.put("工程所在地", "忽略");
		importMapping.put("区县", "忽略");
		importMapping.put("平潭综合实验区", "平潭");
	}
	
	public SZGuid2011_V1_2ExportMapping(){
		initExportMapping();
		initImportMapping();
	}
	
	@Override
	public String transToV3(String value) {
		// The constructor already fills the map, so this runs only if the field has been set to
		// null since.
		if (importMapping == null){
			initImportMapping();
		}
		
		String v3Value = importMapping.get(value);
		
		// Values without an entry pass through unchanged.
		return v3Value == null ? value : v3Value;
	}

	@Override
	public String transToSZ(String value, boolean isSpecValue) {
		
		if ((exportMapping == null) || (specValueMapping == null)){
			initExportMapping();
		}
		String sz = null;
		
		// Spec values fall back to "" where plain values fall back to the input itself.
		if (isSpecValue){
			sz = specValueMapping.get(value);
			return sz == null ? "" : sz;
		}
		
		sz =   exportMapping.get(value);
		return sz == null ? value : sz;
	}
	
	@Override
	public CondSet getCondSet4Export(SpecListing speclisting){
		
		// Conditions are gathered into a fresh set, and all edits below act on its clone. If
		// cloning throws, the stack trace is printed and the uncloned set is used.
		CondSet condset = new CondSet(null,null);
		speclisting.getAllCondSet(condset);
		
		try {
			condset = condset.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		Cond unitSubType = condset.getCond("单位工程子类别");
		
		if (unitSubType != null){
			String type = condset.getCondValue("单位工程类别");
			
			if (type != null){
				// For example, a unit type value of "土建" turns "单位工程子类别" into "土建_单位工程子类别".
				// exportMapping maps that name to "单独施工类别@项目类别".
				unitSubType.setName(type + '_' + unitSubType.getName());
			}
		}
		
		List<Cond> conds =  condset.getCondList();
		if (!CollectionUtil.isEmpty(conds)){
			Iterator<Cond> iterator = conds.iterator();
			// Computed once before the loop, since it depends only on the listing.
			boolean ptArea = isPTArea(speclisting);
			// New conditions wait here until the loop ends, so the iterated list changes only
			// through iterator.remove.
			List<Cond> addItems = new ArrayList<Cond>();
			while(iterator.hasNext()){
				Cond cond = iterator.next();
				
				if ("发包面积".equals(cond.getName())){
					iterator.remove();
					continue;
				}
				
				if("标准化管理".equals(cond.getName())){
					String value = cond.getValue();
					
					// Any value other than "实行", null included, becomes "未实行".
					if (!"实行".equals(value)){
						cond.setValue("未实行");
					}
				}
				else{
					String transToSZ = transToSZ(cond.getName(),false);
					String[] names = transToSZ.split("@");
					
					if (names.length == 1){
						cond.setName(transToSZ);
						cond.setValue(transToSZ(cond.getValue(),false));
						
						// Example: "地市" with value "福州" becomes "工程所在地" with value "福州地区", or
						// "平潭综合实验区" when isPTArea holds.
						if (StringUtil.sameStr("工程所在地", cond.getName()) && !StringUtil.isStringEmptyOrNull(cond.getValue())){
							if (ptArea){
								cond.setValue("平潭综合实验区");
							}
							else{
								cond.setValue(cond.getValue() + "地区");
							}
						}
						
						continue;
					}
					
					//多个映射关系的解析
					for(String name : names){
						Cond newCond = new Cond();
						
						addItems.add(newCond);
						newCond.setName(name);
						
						String curValue = cond.getValue();
						// Trace: name "单独施工类别" with value "单独装饰工程" gives "单独发包的装饰工程(含附属安装)". The
						// key "项目类别_单独装饰工程" has no entry, so transToSZ returns "" and the new
						// condition's value is "".
						String joinName = newCond.getName() + "_" + curValue;
						String transValue = transToSZ(joinName,true);
						
						if (joinName.equals(transValue)){
							newCond.setValue(curValue);
						}
						else{
							newCond.setValue(transValue);
						}
					}
					
					// The original condition is removed once its replacements are queued.
					iterator.remove();
				}
			}
			if (!CollectionUtil.isEmpty(addItems)){
				for(Cond cond : addItems){
					cond.setCondOwner(condset);
					condset.add(cond);
				}
				
				// This return gives the same set as the final return below.
				return condset;
			}
		}
		
		return condset;
	}
	/**
	 * Returns true only when the item's root is a Project whose survey item "区县" holds "平潭". A
	 * null item, another kind of root or a missing item all give false.
	 */
	private boolean isPTArea(BaseItem item){
		if (item == null){
			return false;
		}
		
		if (!(item.getRoot() instanceof Project)){
			return false;
		}
		
		Project project = (Project) item.getRoot();
		Survey survey = project.getSurvey();
		SurveyItem qxItem = survey.getItemByName("区县");
		
		if (qxItem != null){
			return "平潭".equals(qxItem.getValue());
		}
		
		return false;
	}
}
