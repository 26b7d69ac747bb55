/*
 * Writes the survey section for Yjba. BZR and FHR take the content of a same-named project feature
 * item when one exists. writeAllTZXMItems splits the first project-level feature group into
 * project, subproject-common and unit-common sets and writes those first. It then writes each
 * remaining group against the item whose id matches its TZSY, one TZXM node per comma-separated
 * content segment.
 */
package com.drametia.mole.bid.converter17V2_0;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZSecondProjectType;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.mole.bid.converter17V1_2.BidSurveyConverter17V1_2;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;
import java.util.List;

public class YjbaSurveyConverter17V2_0 extends BidSurveyConverter17V1_2
{

	public YjbaSurveyConverter17V2_0(ConvertConfig config) {
		super(config);
	}
	
	/**
	 * Takes the value from config.getExptZylb; the project argument is ignored.
	 */
	@Override
	protected String getExptZYLB(Project project){
		return config.getExptZylb();
	}

	@Override
	protected void writeJZMJ(HierarchicalStreamWriter writer, Survey survey)
	{
		super.writeJZMJ(writer, survey);
	}
	
	
	/**
	 * Returns the first feature item whose name matches under StringUtil.sameStr, or null when the
	 * list is empty or nothing matches.
	 */
	private TZXM getTZXM(Project project, String tzmc)
	{
		GCTZ gctz = project.getGctz();
		List<TZXM> tzxms = gctz.getTzxms();
		if(CollectionUtil.isEmpty(tzxms))
		{
			return null;
		}
		
		for(TZXM tzxm : tzxms)
		{
			if(StringUtil.sameStr(tzmc, tzxm.getTzmc()))
			{
				return tzxm;
			}
		}
		return null;
	}
	
	/**
	 * Uses the content of the 编制人员 feature item when present, otherwise the inherited BZR.
	 */
	@Override
	protected void writeBZR(HierarchicalStreamWriter writer, Survey survey)
	{
		Project project=(Project)survey.getOwner();
		TZXM bzrTzxm = getTZXM(project, "编制人员");
		if(bzrTzxm != null)
		{
			writerStr(writer, "BZR", bzrTzxm.getTznr());
		}
		else
		{
			super.writeBZR(writer, survey);
		}
	}
	
	/**
	 * Same lookup as writeBZR, using 复核人员 and writing FHR.
	 */
	@Override
	protected void writeFHR(HierarchicalStreamWriter writer, Survey survey)
	{
		Project project=(Project)survey.getOwner();
		TZXM bzrTzxm = getTZXM(project, "复核人员");
		if(bzrTzxm != null)
		{
			writerStr(writer, "FHR", bzrTzxm.getTznr());
		}
		else
		{
			super.writeFHR(writer, survey);
		}
	}
	
	/**
	 * The empty body stops the inherited feature output; writeAllTZXMItems writes features
	 * instead.
	 */
	@Override
	protected void writeExtGCTZ(HierarchicalStreamWriter writer, Project project)
	{
		//不导出工程特征
	}

	/**
	 * 汇总所有的工程特征并导出
	 * @param writer
	 * @param survey
	 */
	@Override
	protected void writeAllTZXMItems(HierarchicalStreamWriter writer, Survey survey) {
		Project project=(Project)survey.getOwner();
		List<GCTZ> allTzs = YJBAHelper.collectAllTZS(project);
		if(CollectionUtil.isEmpty(allTzs)){
			return;
		}
		
		GCTZ commonSubTz = new GCTZ("单项工程");
		GCTZ commonUnitTz = new GCTZ("单位工程");
		GCTZ projectTz = new GCTZ("工程");
		// dealTZ removes the handled 工程 group from allTzs, so the loop below does not write it
		// again.
		dealTZ(commonSubTz, commonUnitTz, projectTz, allTzs);
		
		//先写出项目级别的
		writeTZXMs(writer, project, projectTz);
		writeTz(commonSubTz, commonUnitTz, project, writer);

		// Groups whose tzsy matches no item are skipped.
		for(GCTZ gctz : allTzs){
			long tzsy = gctz.getTzsy();
			CostItem cosItem = (CostItem) project.getItemByID(tzsy);
			if (cosItem == null) {
				continue;
			}
			writeTZXMs(writer, cosItem, gctz);
		}
	}
	
	private void writeTz(GCTZ commonSubTz, GCTZ commonUnitTz, Project project,HierarchicalStreamWriter writer){
		List<SubProject> subs = project.getChildrenByClass(SubProject.class);
		for(SubProject subProject : subs){
			writeTZXMs(writer, subProject, commonSubTz);
		}
		List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
		for(UnitProject unitProject : units){
			writeTZXMs(writer, unitProject, commonUnitTz);
		}
	}

	/**
	 * Handles only the first 工程 group. That group is removed before cloning, so it is dropped even
	 * if cloning fails or the clone has no items. Items whose second type is neither SUBPROJECT
	 * nor COMMON_UNIT go to the project set.
	 */
	private void dealTZ(GCTZ commonSubTz, GCTZ commonUnitTz, GCTZ projectTz,List<GCTZ> allTzs) {
		for (Iterator<GCTZ> iterator = allTzs.iterator(); iterator.hasNext();) {
			GCTZ gctz = iterator.next();
			if (!StringUtil.sameStr("工程",gctz.getFeeProjectType()))
				continue;
			iterator.remove();
			GCTZ clone = null;
			try {
				clone = (GCTZ) gctz.clone();
			} catch (CloneNotSupportedException e) {
				return;
			}
			List<TZXM> tzxms = clone.getTzxms();
			if(CollectionUtil.isEmpty(tzxms)){
				return;
			}
			
			for(TZXM tzxm : tzxms){
				GCTZSecondProjectType secType = tzxm.getSecType();
				if(GCTZSecondProjectType.SUBPROJECT == secType){
					commonSubTz.getTzxms().add(tzxm);
				}else if(GCTZSecondProjectType.COMMON_UNIT == secType){
					commonUnitTz.getTzxms().add(tzxm);
				}else{
					
					projectTz.getTzxms().add(tzxm);
				}
			}
			break;
		}
	}

	/**
	 * TZNR is split on commas, and each segment is paired by position with the comma-split TZBM,
	 * which only TZXM2018 items carry. For example, TZBM A1,A2 with TZNR x,y,z writes three nodes,
	 * the third with an empty TZBM.
	 */
	public void writeTZXMs(HierarchicalStreamWriter  writer, CostItem costItem, GCTZ gctz){
		List<TZXM> tzxms=gctz.getTzxms();
		if(CollectionUtil.isEmpty(tzxms))
			return;
		//TZBM 为工程特征编码
		for (TZXM value : tzxms) {
			String tzbm = "";
			if (value instanceof TZXM2018) {
				TZXM2018 tzxm2018 = ((TZXM2018) value);
				tzbm = tzxm2018.getTzbm();
			}
			String[] tzbms = tzbm.split(",");
			String tznr = value.getTznr();
			String[] tznrs = tznr.split(",");
			String tzmc = value.getTzmc();
			long curTZSY = costItem.getId();
			String tzsy = String.valueOf(curTZSY);
			if (CollectionUtil.isEmpty(tznrs))
				continue;
			String fbTempName = "";
			//模板名称
			if (costItem instanceof SpecListing || costItem instanceof Caption) {
				fbTempName = YJBAHelper.getTempName(costItem);
			}
			if (!StringUtil.isStringEmptyOrNull(fbTempName))
				tzmc = fbTempName + "." + tzmc;
			for (int j = 0; j < tznrs.length; j++) {
				String subTZNR = tznrs[j];
				writer.startNode("TZXM");
				if (j >= tzbms.length) {
					//如果没有填入TZBM,则编制时显示为空
					writerStr(writer, "TZBM", "");
				} else {
					writerStr(writer, "TZBM", tzbms[j]);
				}
				writerStr(writer, "TZMC", tzmc);
				writerStr(writer, "TZNR", subTZNR);
				writerStr(writer, "TZSY", tzsy);
				writer.endNode();
			}
		}
	}
	
}
