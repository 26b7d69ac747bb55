/*
 * Exports a project's survey as XML through XStream; import is not supported. marshal writes
 * survey item values, looked up by their item names and some mapped through guid rule options,
 * then a nested GCMS block: JSDW, SGDW, then ZSM with NR, JGXX, JJGD and GCTZ. The ZYLB computed
 * in writeZYLB is kept in prjZYLB and later used to choose which project adjustments go into GCTZ,
 * so writeZYLB must run before writeGCMS. writeZBTZXMItems stores its final TZSY counter in the
 * shared config, where the sub project converter reads it. Several protected hooks are empty or
 * minimal so that subclasses can add output.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.converter.YjbaSubProjectConvert;
import com.drametia.mole.bid.gctz.GCTZtemplate;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.internal.preferences.Base64;

/**
 * 工程概况写入类
 */
@SuppressWarnings("rawtypes")
public class BidSurveyConverter17 extends BidAbstractConverter implements Converter {
	protected ConvertConfig config;
	/**
	 * Starting value of the TZSY counter in writeZBTZXMItems; the matching unit project is
	 * numbered one above it, for example 6.
	 */
	protected int GCTZ_NULL_INDEX = 5;
	/**
	 *导入导出标准设定
	 */	
	public BidSurveyConverter17(ConvertConfig _config) {
		config = _config;
	}
	// 工程专业类别
	protected String prjZYLB;
	
	 //获取工程项目第一个单项工程下第一个单位工程的专业类别
	protected String getExptZYLB(Project project) {
		// Looks only at the first child's first child. It returns "" when the project or that
		// child has no children, or when the grandchild is not a UnitProject.
		if(project.hasChildren()){
			BaseItem  baseItem = project.getItem(0);
			if(baseItem.hasChildren()){				
				baseItem = baseItem.getItem(0);
				if (baseItem instanceof UnitProject) {
					return BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "P2G_ZYLB", ((UnitProject)baseItem).getCondSet().getCondValue("单位工程类别"));
				}
			}
		}
		return "";
	}
	
	/**
	 * 生成数据文件
	 */
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Survey survey = (Survey) source;
        //工程编号
		writerStr(writer, "GCBH", SurveyUtil.getSurveyItemValue(survey, "工程编号"));
        //工程名称
		writerStr(writer, "GCMC", SurveyUtil.getSurveyItemValue(survey, "工程名称"));
        //计价类型
		writerStr(writer, "JJLX", BidConverterUtil17.getOptionValue(BidProjectHelper.getGuidRuleOptions(config), "P2G_JJLX", SurveyUtil.getSurveyItemValue(survey, "计价方式")));
        //编制类别
		writeBZLB(writer, survey);
		
        //专业类别
		Project project =  (Project)survey.getOwner();
		writeZYLB(writer,project);
        //总建筑面积
		writeJZMJ(writer, survey);
        //编制人
		writeBZR(writer, survey);
        //复核人
		writeFHR(writer, survey);
		//核对人
		writeHDR(writer, survey);
		//编制日期
		writerStr(writer, "BZRQ",SurveyUtil.getSurveyItemValue(survey, "编制日期"));
		//复核日期
		writerStr(writer, "FHRQ",SurveyUtil.getSurveyItemValue(survey, "复核日期"));
		//核对日期
		writerStr(writer, "HDRQ",SurveyUtil.getSurveyItemValue(survey, "核对日期"));
		//执行标准名称
		writer.addAttribute("ZXBZMC", config.getXmlType().getTitle());	
		//导出版本
		writeBidVer(writer);
		//系统信息
		writeXTXX(writer, context, survey);
		//工程描述信息
		writeGCMS(writer, survey, project);
	}

	protected void writeZYLB(HierarchicalStreamWriter writer, Project project) {
		prjZYLB= getExptZYLB(project) ;		
		writerStr(writer,"ZYLB",prjZYLB);
	}

	/**
	 * 描述:写入编制类别
	 * @param writer
	 * @param survey
	 */
	protected void writeBZLB(HierarchicalStreamWriter writer, Survey survey) {
		String  bzlb="";
		ConvertConfig.BidListType bidListingType = config.getBidListingType();
		if(bidListingType!=null){
		// The enum position is mapped to a fixed label: the first three constants give their
		// labels and any later constant gives "".
		switch (bidListingType.ordinal() + 1) {
		case 1:
			bzlb="工程量清单(编制)";
			break;
		case 2:
			bzlb="招标控制价(编制)";
			break;
		case 3:
			bzlb="投标报价";
			break;
		default:
			;
		}
		}
		else{
			// With no listing type, the configured value wins, and the survey item "编制类型" is used
			// only when that is null or empty.
			bzlb=config.getBzlb();
			if(StringUtil.isStringEmptyOrNull(bzlb))
			bzlb= SurveyUtil.getSurveyItemValue(survey, "编制类型");
			}
		writeBZLX(writer,bzlb);
	}
	

	protected void writeGCMS(HierarchicalStreamWriter writer, Survey survey,Project project) {
		// The children are written in a fixed order: JSDW, SGDW, ZSM.
		writer.startNode("GCMS");
			writeJSDW(writer, survey);
			writeSGDW(writer, survey);
			writeZSM(writer, survey,project);
		writer.endNode();
	}

	protected void writeXTXX(HierarchicalStreamWriter writer, MarshallingContext context, Survey survey) {
	}

	/**
	 * 描述:编制类型
	 * @param writer
	 * @param bzlb 
	 */
	protected void writeBZLX(HierarchicalStreamWriter writer,String bzlb) {
		writerStr(writer, "BZLB",bzlb);
	}

	/**
	 * description写入版本号
	 * 
	 * @param writer
	 */
	protected void writeBidVer(HierarchicalStreamWriter writer) {
		// Written as an attribute, using the XML type's version.
		writer.addAttribute("VER", config.getXmlType().getVersion());
	}

	/**
	 * description写入总建筑面积
	 * 
	 * @param writer
	 * @param survey
	 */
	protected void writeJZMJ(HierarchicalStreamWriter writer, Survey survey) {
	
		writerDecStr(writer, "JZMJ", BidConverterUtil17.getSurveyNumValue(survey, "总建筑面积", 2));
	}

	/**
	 * description写入核对人
	 * 
	 * @param writer
	 * @param survey
	 */
	protected void writeHDR(HierarchicalStreamWriter writer, Survey survey) {
	
		writerStr(writer, "HDR", SurveyUtil.getSurveyItemValue(survey, "核对人"));
	}

	/**
	 * description 写入复核人
	 * 
	 * @param writer
	 * @param survey
	 */
	protected void writeFHR(HierarchicalStreamWriter writer, Survey survey) {
	
		writerStr(writer, "FHR", SurveyUtil.getSurveyItemValue(survey, "复核人"));
	}

	/**
	 * description 写入编制人
	 * 
	 * @param writer
	 * @param survey
	 */
	protected void writeBZR(HierarchicalStreamWriter writer, Survey survey) {
		writerStr(writer, "BZR", getBZR(survey));
	}

	/**
	 * description写入描述和招投标信息到xml
	 * 
	 * @param writer
	 * @param survey
	 * @param project
	 */
	private void writeZSM(HierarchicalStreamWriter writer, Survey survey,Project project) {
		
		// ZSM holds NR, JGXX, JJGD and GCTZ in that order and is closed at the end of this method.
		writer.startNode("ZSM");
		writer.startNode("NR");
		// NR is always written but stays empty without a project or with an empty description.
		// Otherwise, the description has its variables substituted and is Base64-encoded from the
		// platform's default charset bytes.
		if (project != null && !"".equals(project.getDescription())) {
			// 转换描述中的变量
			String transDesc = project.transDescriptionVariable(project.getDescription());

			writer.setValue(new String(Base64.encode(transDesc.getBytes())));
		}				
		writer.endNode();
			if (project != null) {
				// Each tuple becomes one JGXXML, with the left value as JGXXMC and the right value
				// as BZ. JGXXSY counts from 1, so two entries get 1 and 2.
				Tuples<String, String> monList = getMonList(project);
				if (monList != null && !monList.isEmpty()) {
					writer.startNode("JGXX");
					int jgxxsy = 0;
					for (Iterator iterator = monList.iterator(); iterator.hasNext();) {
						@SuppressWarnings("unchecked")
						Tuple<String, String> monFile = (Tuple<String, String>) iterator.next();
						writer.startNode("JGXXML");
						writerStr(writer, "JGXXMC", monFile.left());
						writerStr(writer, "JGXXSY", String.valueOf(++jgxxsy));
						writerStr(writer, "BZ", monFile.right());
						writer.endNode();
					}
					writer.endNode();
				} else {
					// A blank JGXX is written whenever there is no list or no project, so the node
					// is never absent.
					BidConverterUtil17.writeBlankNode4JGXX(writer);
				}
			} else {
				BidConverterUtil17.writeBlankNode4JGXX(writer);
			}
		//JJGD节点
		writeJJGD(writer,project);
		//工程调整信息
		writer.startNode("GCTZ");

		// Runs inside the open GCTZ node, so every TZXM it writes belongs to GCTZ.
		writeAllTZXMItems(writer, survey);

		writer.endNode();
		writer.endNode();
	}
/**
 * 
 *写入JJGD节点
 * 
 * @param writer
 * @param  project
 */
	protected void writeJJGD(HierarchicalStreamWriter writer,Project project) {
		
		writeNode(writer,"JJGD");
	}

	/**
	 * description写入施工单位信息
	 * 
	 * @param writer
	 */
	private void writeSGDW(HierarchicalStreamWriter writer, Survey survey) {
		writer.startNode("SGDW");		
		writerStr(writer, "TBR", SurveyUtil.getSurveyItemValue(survey, "投标人"));
		writerStr(writer, "TBRDB", SurveyUtil.getSurveyItemValue(survey, "投标人法人"));
		writerStr(writer, "CBR", SurveyUtil.getSurveyItemValue(survey, "承包人"));
		writerStr(writer, "CBRDB", SurveyUtil.getSurveyItemValue(survey, "承包人法人"));				
		writer.endNode();
	}

	/**
	 * description写入建设单位信息
	 * 
	 * @param writer
	 */
	private void writeJSDW(HierarchicalStreamWriter writer, Survey survey) {
		writer.startNode("JSDW");		
		writerStr(writer, "ZBR", SurveyUtil.getSurveyItemValue(survey, "招标人"));
		writerStr(writer, "ZBRDB", SurveyUtil.getSurveyItemValue(survey, "招标人法人"));
		writerStr(writer, "FBR", SurveyUtil.getSurveyItemValue(survey, "发包人"));
		writerStr(writer, "FBRDB", SurveyUtil.getSurveyItemValue(survey, "发包人法人"));
		
		 String gczjzxr=SurveyUtil.getSurveyItemValue(survey, "工程造价咨询人");
		 // Falls back to the "中介机构" item when the "工程造价咨询人" item is null or empty; the
		 // representative below follows the same rule.
		 gczjzxr = StringUtil.isStringEmptyOrNull(gczjzxr)? SurveyUtil.getSurveyItemValue(survey, "中介机构") : gczjzxr;
		writerStr(writer, "GCZJZXR", gczjzxr);
		
		String gczjfr = SurveyUtil.getSurveyItemValue(survey, "工程造价咨询人法人");
		gczjfr = StringUtil.isStringEmptyOrNull(gczjfr) ? SurveyUtil.getSurveyItemValue(survey, "中介机构法人") : gczjfr;
		writerStr(writer, "ZJZXRDB", gczjfr);
		writerStr(writer, "ZJGCS", SurveyUtil.getSurveyItemValue(survey, "造价工程师"));
		writer.endNode();
	}

	/**
	 * 获取编制人
	 * 
	 * @param survey 工程概况
	 * @return 编制人
	 */
	protected String getBZR(Survey survey) {
		return SurveyUtil.getSurveyItemValue(survey, "编制人");
	}

	/**
	 * 获取总造价
	 * 
	 * @param survey 工程概况
	 * @return 总造价
	 */
	protected String getZZJ(Survey survey) {
		// The item "总造价(劳保费按招标)" is preferred and "总造价" is used only when it is null or empty.
		String totalvalue = SurveyUtil.getSurveyItemValue(survey, "总造价(劳保费按招标)");
		if (StringUtil.isStringEmptyOrNull(totalvalue)) {
			totalvalue = SurveyUtil.getSurveyItemValue(survey, "总造价");
		}
		return totalvalue;
	}

	/** 系统生成的调整项目名称 */
	public static String[] SYS_TZXM = { "费用定额", "程序版本号", "启明授权码", "启明校验码", "取费层次" };

	/**
	 * description写入全部调整项目,包括工程调整
	 * 
	 * @param writer
	 * @param survey
	 */
	protected void writeAllTZXMItems(HierarchicalStreamWriter writer, Survey survey) {
		Project project=(Project)survey.getOwner();
		// Written in order: the five system items, the BA pair if present, the extension hook,
		// then either the default or the sub-section adjustments.
		Map<Long, GCTZ> gctzMap = getXMTZ(project);
		writeSYSTZXMItems(writer, survey);
		ProjectParam projectParam = project.getProjectParam();
		// Only BA_MD5 is checked; BA_TOTALMD5 is read whenever BA_MD5 exists.
		if (projectParam.hasKey("BA_MD5")) {
			writeBA_MD5TZXMItems(writer, projectParam);
		}
		writeExtGCTZ(writer, project);
		if (gctzMap.isEmpty()) {
			// 未维护工程调整
			writeEmptyGCTZ(writer, survey);
		} else {
			// Relies on prjZYLB having been set by writeZYLB earlier in this marshal.
			writeZBTZXMItems(writer, survey, gctzMap, prjZYLB);			
		}
	}   

	/**
	 * 额外导出调整项目
	 * 
	 * @param writer
	 * @param project
	 */
	protected void writeExtGCTZ(HierarchicalStreamWriter writer, Project project) {
	}

	/**
	 * 写入系统生成的项目
	 * 
	 * @param writer
	 * @param survey
	 */
	protected void writeSYSTZXMItems(HierarchicalStreamWriter writer, Survey survey) {
		// Index 0 and index 4 come from survey items and indexes 1 to 3 from config, each with an
		// empty TZSY.
		for (int index = 0; index < SYS_TZXM.length; index++) {
			writer.startNode("TZXM");
			writerStr(writer, "TZMC", SYS_TZXM[index]);
			String nr = "";
			if (index == 0) {
				nr = SurveyUtil.getSurveyItemValue(survey, "费用定额");
			} else if (index == 1) {
				nr = config.getTz_SoftwareVer();
			} else if (index == 2) {
				nr = config.getTz_CurUserID();
			} else if (index == 3) {
				nr = config.getTz_ttlInfo();
			} else if (index == 4) {
				nr = SurveyUtil.getSurveyItemValue(survey, "取费层次");
			}
			writerStr(writer, "TZNR", nr);
			writerStr(writer, "TZSY", "");
			writer.endNode();
		}
	}

	/**
	 * 写入BA_MD5字段
	 * 
	 * @param writer
	 * @param projectParam
	 */
	protected void writeBA_MD5TZXMItems(HierarchicalStreamWriter writer, ProjectParam projectParam) {
		writer.startNode("TZXM");
		writerStr(writer, "TZMC", "BA文件");
		writerStr(writer, "TZNR", projectParam.getStringParam("BA_MD5"));
		writerStr(writer, "TZSY", "");
		writer.endNode();

		writer.startNode("TZXM");
		writerStr(writer, "TZMC", "BA总造价");
		writerStr(writer, "TZNR", projectParam.getStringParam("BA_TOTALMD5"));
		writerStr(writer, "TZSY", "");
		writer.endNode();
	}

	/**
	 * 写入空的工程调整
	 * 
	 * @param writer
	 * @param survey
	 */
	protected void writeEmptyGCTZ(HierarchicalStreamWriter writer, Survey survey) {
		writer.startNode("TZXM");
		writerStr(writer, "TZMC", "结构类型");
		writerStr(writer, "TZNR", SurveyUtil.getSurveyItemValue(survey, "结构质式"));
		// The single default adjustment always carries TZSY "1".
		writerStr(writer, "TZSY", "1");
		writer.endNode();
	}

	/**
	 * 子标段的工程调整
	 * 
	 * @param writer 
	 * @param survey
	 * @param gctzMaps
	 * @param prjZYLB 工程专业类别
	 */
	protected void writeZBTZXMItems(HierarchicalStreamWriter writer, Survey survey, Map<Long, GCTZ> gctzMaps,
			String  prjZYLB) {
		// Returning early leaves the config's last TZSY unchanged from any earlier run.
		if (gctzMaps == null || gctzMaps.isEmpty()) {
			return;
		}
		Set<Long> keys = gctzMaps.keySet();
		List<Long> keyList = new ArrayList<Long>(keys);
		// Item IDs are visited in ascending order, so output order is independent of the map's
		// order.
		Collections.sort(keyList);
		int i = GCTZ_NULL_INDEX;
		Project project=(Project) survey.getOwner();
 		for (Long index : keyList) {
 			IBaseItem findItem = project.getItemByID(index);			 			
 			// An ID that does not resolve to a UnitProject, including one that is not found, is
 			// written at the current counter without incrementing it. A unit whose ZYLB differs is
 			// skipped. The first matching unit is written at counter+1 and ends the loop. Example:
 			// keys 3 (not a unit), 7 (other ZYLB), 9 (match) give TZSY 5 for 3 and 6 for 9, and
 			// store "6".
 			if(!(findItem instanceof UnitProject)){
 				GCTZ gctz = gctzMaps.get(index);
				writeTZXMItem(writer, gctz, i);
				continue ; 				
 			}
 			UnitProject unit = (UnitProject)findItem;	
 			String zylb = YjbaSubProjectConvert.getZYLB(unit,config);
			if(StringUtil.sameStr(zylb,prjZYLB)){
				GCTZ gctz = gctzMaps.get(index);
				writeTZXMItem(writer, gctz, ++i);
				break;
			}
		}
		//记录最后的调整序号,供写入单项工程时使用
		config.setLastTZSY(String.valueOf(i));
	}
	/**
	 * description写入单个工程调整的项目
	 * 
	 * @param writer
	 * @param gctz
	 * @param tzsy
	 */
	protected void writeTZXMItem(HierarchicalStreamWriter writer, GCTZ gctz, int tzsy) {
		// A null adjustment or one with no items writes nothing.
		if (gctz == null) {
			return;
		}
		if (CollectionUtil.isEmpty(gctz.getTzxms())) {
			return;
		}
		for (TZXM xm : gctz.getTzxms()) {
			writer.startNode("TZXM");
			writerStr(writer, "TZMC", xm.getTzmc());
			writerStr(writer, "TZNR", xm.getTznr());
			// The passed counter is used unless the fee project type is "", in which case each
			// item keeps its own TZSY.
			if(!"".equals(gctz.getFeeProjectType()))
				writerStr(writer, "TZSY", String.valueOf(tzsy));
			else
				writerStr(writer, "TZSY", String.valueOf(xm.getTzsy()));
			writer.endNode();
		}
	}

	/**
	 * 获取工程项目的调整项目数据
	 * 
	 * @param project 工程项目数据得到工程调整项目
	 * @return 工程调整项目
	 */
	private Map<Long, GCTZ> getXMTZ(Project project) {
		@SuppressWarnings("unchecked")
		Map<Long, GCTZ> projectGctzMaps = (Map<Long, GCTZ>) project.getProjectParam().getObjectParam("GCTZ");
		// Lookup order: the "GCTZ" project parameter, then the project's own map, then a default
		// built from the template.
		if (projectGctzMaps == null) {
			projectGctzMaps = project.getGctzMap();
			if (projectGctzMaps == null) {
				projectGctzMaps = GCTZtemplate.getInstance().buildDefGCTZ(project);
			}
		}
		return projectGctzMaps;
	}
	//不支持导入,返回null
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return null;
	}
	//判断是否满足转换条件
	public boolean canConvert(Class type) {
		// Exact class match, so subclasses of Survey are not claimed.
		if (Survey.class.equals(type)) {
			return true;
		}
		return false;
	}

	@Override
	protected String[] getProperties() {
		return null;
	}
}
