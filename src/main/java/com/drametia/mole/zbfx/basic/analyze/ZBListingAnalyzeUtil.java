/*
 * Marks bid listings as 量价 or 价 using a rule set read once when the class loads. loadRules parses
 * the rule resource with ConfigAssistant, and the static block then builds its rules.
 * autoMarkListing picks the rule for a template, unit and isCS flag and tests each listing against
 * its quantity rules. getMultiUnits exposes the rule set's multi-unit setting.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.zbfx.basic.model.ListingRule;
import com.drametia.mole.zbfx.basic.model.Rule;
import com.drametia.mole.zbfx.basic.model.ZBListingRule;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.io.InputStream;
import java.util.List;

/**
* 招标清单量价标记，支持价、量价
*/
public class ZBListingAnalyzeUtil {
	private static final String DEF_RULE ="rule/ZBListingRule.xml";
	//加载招标清单规则，始终读取默认规则文件
	private static ZBListingRule loadRules(String filePath){
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(new Class[]{ZBListingRule.class});
		ca.autoMark(new Class[]{ZBListingRule.class});
		ca.autoMark(new Class[]{ListingRule.class});
		ca.autoMark(new Class[]{Rule.class});
		InputStream is = null;
		try{
			is=ResourceManager.getFileAsInputStream(ZBListingRule.class,DEF_RULE);
			Object result = ca.readConfig(is);
			if ((result instanceof ZBListingRule)){
				return (ZBListingRule)result;
			}
		}
		catch(Exception e){
			// A failed load, or a result that is not a ZBListingRule, leaves the rule set null, so
			// autoMarkListing changes nothing and getMultiUnits returns null.
			e.printStackTrace();
			return null;
		}
		finally{
			IOUtil.close(is);
		}
		return null;
	}
	
	/**
	 * Declared before the static block, so the field is already loaded when buildRules runs.
	 */
	private static ZBListingRule zblistingRule=loadRules(DEF_RULE);
	static{
		if(zblistingRule != null){
			zblistingRule.buildRules();
		}
	}
	
	//对清单进行标记，哪些是量价，哪些是价
	public static void autoMarkListing(String zbmb,String zbUnit, boolean isCS,List<Listing> listings){
		// A missing template, a failed load or no listings leaves every listing unchanged.
		if(StringUtil.isStringEmptyOrNull(zbmb) || (zblistingRule == null) || CollectionUtil.isEmpty(listings)){
			return;
		}
		// With no rule for this template, unit and flag, every listing is marked 价.
		ListingRule rule = zblistingRule.getRuleByZBMB(zbmb,zbUnit,isCS);			
		if(rule == null){
			for(Listing listing : listings){
				listing.setZbjslb("价");   //归到价type
			}
			return;
		}
		//如果存在明细则进行匹配，匹配成功即为量价，否则为价
		for(Listing listing : listings){
		     // Each listing gets a mark on every call, replacing any earlier one.
		     if(rule.matchQtyRules(listing)){
		    	 listing.setZbjslb("量价"); //量价
		     }else{
		    	listing.setZbjslb("价");   //归到价type
		     }
		}
	}
	
	//获取规则中的多单位配置
	public static Tuples<String,String> getMultiUnits(){
		return zblistingRule == null ? null : zblistingRule.getMultiUnits();
	}
}
