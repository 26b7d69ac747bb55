/*
 * Migrates a project file to format 2.6: it sets one boolean project parameter to false and tags
 * materials whose code fits a pattern. It also holds a pass over every Quota with adjustments that
 * restores the original text of adjustment expressions judged incomplete. That pass pairs each
 * tuple, by position, with a segment of the original expression split on semicolons.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.handler.IAdjustQuotaHandler;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Iterator;
import java.util.List;

/**
 * @功能 2.6版本工程文件更新类
 */
public class FileV2_6Updater extends AbstractUpdater {

	private static final String VERSION = "2.6";
	
	public FileV2_6Updater() {
		super(VERSION);
	}
	
	@Override
	public void updateProject(Project project, boolean withProcess) {
		IProjectParam param = project.getProjectParam();
		// The parameter is written as false whatever its earlier value, so a repeated run gives
		// the same result.
		param.setBoolParam("定额名称显示肯换", false);
		updateMateFlag(project.getMaterialList());
	}
	
	protected void updateAdjusts(Project project) {
		Class[] types = new Class[]{Quota.class};
		List<BaseItem> list = project.getChildItemByClass(types, types);
		if(CollectionUtil.isEmpty(list)) {
			return;
		}
		
		for(BaseItem child : list) {
			if(!(child instanceof Quota)) {
				continue;
			}
			
			Quota quota = (Quota)child;
			if(!quota.hasAdjusts()) {
				continue;
			}
			
			syncAdjusts(quota);
		}
	}

	private void syncAdjusts(Quota quota) {
		QuotaAdjustList qaList = quota.getQuotaAdjustList();
		List<QuotaAdjust> adjList = qaList.getAdjList();
		
		for(QuotaAdjust adjust : adjList) {
			handleAdjust(adjust);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleAdjust(QuotaAdjust adjust) {
		String adjExpr = adjust.getOrigAdjExpr();
		if(StringUtil.isStringEmptyOrNull(adjExpr)) {
			return;
		}
		
		// String.split drops trailing empty strings, so "a;b;" yields two parts.
		String[] exprs = adjExpr.split(";");
		Tuples<String, IAdjustQuotaHandler> tuples = adjust.getAdjExprTuples();
		if(tuples == null) {
			return;
		}
		
		// Tuples and text segments are paired by position only, so a count mismatch abandons the
		// whole adjustment.
		if(exprs.length != tuples.size()) {
			return;
		}

		// restore incomplete adjust expressions from the original expression text
		int index = 0;
		for(Iterator<?> iterator = tuples.iterator(); iterator.hasNext();) {
			Tuple<String, IAdjustQuotaHandler> tuple = (Tuple<String, IAdjustQuotaHandler>) iterator.next();
			String expr = tuple.left();
			// Only bracketed expressions that isFull rejects are replaced, but index still
			// advances for skipped tuples; with parts ["x","y[1]"] the second tuple gets "y[1]".
			if(expr != null && expr.contains("[") && !isFull(expr)) {
				tuple.setLeft(exprs[index]);
			}
			index++;
		}
	}

	/**
	 * Complete means a "+" or "-" plus an underscore anywhere, or otherwise a "|" followed later
	 * by an underscore; anything else, such as "a[1]", counts as incomplete.
	 */
	private boolean isFull(String expr) {
		if(expr.contains("+") || expr.contains("-")) {
			return expr.contains("_");
		} else if(expr.contains("|")) {
			String src = expr.substring(expr.indexOf("|"));
			return src.contains("_");
		}
		
		return false;
	}

	private void updateMateFlag(MaterialList list) {
		if(list == null || !list.hasChildren()) {
			return;
		}
		
		List<BaseItem> children = list.getChildren();
		for(BaseItem child : children) {
			if(!(child instanceof Material)) {
				continue;
			}
			
			Material material = (Material)child;
			String mateCode = StringUtil.getStringWetherNull(material.getMateCode());
			// matches requires the whole upper-cased code to fit, so "b123" and "B0001" are
			// flagged but "B12" and "B123A" are not.
			if(mateCode.toUpperCase().matches("B\\d{3,}")) {
				material.directAddMateFlag("MPMODIFIED");
			}
		}
	}
}
