/*
 * Refreshes the controller's current Project from a project-level print node. Survey fields come
 * from the node's attributes. GCMS and GCZJZC children are read by hand, and DXGC nodes inside
 * GCZJZC go to the SubProject converter. Listing and quota quantity locks are lifted during the
 * read and restored afterwards. Listing serial numbers and per-listing quota numbers are then
 * regenerated. The lastBDMC field carries the last qualifying section name from the XTXX branch
 * into the survey.
 */
package com.drametia.mole.bid.xml.converter17;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.bid.xml.base.XMLProjectConverter;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.List;

public class BidPrintProjectConverter17 extends XMLProjectConverter {
	
	public BidPrintProjectConverter17(ConvertConfig config) {
		super(config);
	}
	
	 @Override
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			Project project = BidProjectHelper.bidprojectCtrl.getProject();
			
			// With no current project in the controller, nothing is read and null is returned.
			if (project != null) {
				setListingLock(project, false);
				project.getProjectParam().setListingUsedUnitPre(false); //取消使用单价清单
				// The lock flags are saved first because they are cleared for the whole read and
				// put back right after it, so quantities can be written while the node is read.
				boolean isLListQtyLocked = project.isListingQtyLock();
				boolean isQuotaQtyLocked = project.isQuotaQtyLock();
				project.setListingQtyLock(false);
				project.setQuotaQtyLock(false);
				setInCtrlPriceMode(project, reader);
				readXMLInfo(reader, context, project);
				
				//还原
				project.setListingQtyLock(isLListQtyLocked);
				project.setQuotaQtyLock(isQuotaQtyLocked);
				
				project.getMaterialList();
				// In a 17 cost-quota project in model mode, changeLogic is applied. Every other
				// project gets its listing lock switched back on.
				if (CostQuotaUtil.is17CostQuota(project)
						&& project.isInModel()) {
					CostControlNBidUtil.changeLogic(project, true);
				} else {
					setListingLock(project, true);
				}
				 
				 // Serial numbers are regenerated after the whole tree is read, so children that
				 // converters created out of order still end up numbered in sequence.
				 CalcUtil.regenListingGSno(project);
				 CalcUtil.regenListingSno(project);
				 
				 //每条清单下的定额顺序号从1重新编号
				 List<Listing> listings = project.getChildrenByClass(Listing.class);
				 genQuotaSno(listings);
				return project;
			} else
				return null;
		}
	 
	 /**
	  * Numbering restarts at 1 for each listing. For example, a listing with three quotas gets 1,
	  * 2 and 3, and the next listing starts again at 1. Listings with no children or no Quota
	  * children are skipped.
	  */
	 private void genQuotaSno(List<Listing> listings) {
		 if (CollectionUtil.isEmpty(listings))
			 return ;
		 for (Listing listing : listings) {
			 if (!listing.hasChildren())
				 continue;
			 int sno = 1;
			 List<Quota> quotas = listing.getChildrenByClass(Quota.class);
			 if (CollectionUtil.isEmpty(quotas))
				 continue;
			 for (Quota quota : quotas)
				 quota.setSno(sno++);
		 }
	 }
	 

	protected void readXMLInfo(HierarchicalStreamReader reader, UnmarshallingContext context, Project project) {

		String nodeName;
		Survey survey = project.getSurvey();
		// Survey values come from the root node's attributes, read before moveDown, because
		// attributes are only readable at the current level.
		setSurveyValue(reader, survey);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();

			if ("GCMS".equals(nodeName)) {
				readGCMS(reader, survey, project);
			} else if ("GCZJZC".equals(nodeName)) {
					readGCZJZC(reader, survey, project);
					
					String nodeName1;
					// GCZJZC's own attributes are read first. Its DXGC children then each become a
					// SubProject under the project.
					while (reader.hasMoreChildren()) {
						reader.moveDown();
						nodeName1 = reader.getNodeName();
						if ("DXGC".equals(nodeName1)) {
							context.convertAnother(project, SubProject.class);
						}
						reader.moveUp();
					}

			} else {
				readOtherNode(reader, project,nodeName);
			}
			reader.moveUp();
		}
	}
	
	/**
	 * This field holds its value across calls and is overwritten by every RYJXXMX row whose GHSJ
	 * is non-empty, so the last such row wins. When no row qualifies, the section item gets "" or
	 * whatever was kept from an earlier call.
	 */
	private String lastBDMC = "";
	protected void readOtherNode(HierarchicalStreamReader reader, Project project,String nodeName){
		if (StringUtil.sameStr("XTXX", nodeName)) {
			readXTXX(reader,project);
			setSurveyItemValue(project.getSurvey(),"标段",lastBDMC);//将最后一个标段作为项目的标段
		}
	}
	
	private void readXTXX(HierarchicalStreamReader reader, Project project){
		String nodeName;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if(StringUtil.sameStr(nodeName, "RYJXX")){
				String strXXMW = readStrValue(reader,"XXMW");  //XXMW为空时跳过该节点
				// This path does its own moveUp and then continue, which skips the moveUp at the
				// end of the loop. The reader therefore climbs only once for this node.
				if(StringUtil.isStringEmptyOrNull(strXXMW)) {
					reader.moveUp();
					continue;
				}
				while(reader.hasMoreChildren()){
					reader.moveDown();
					nodeName = reader.getNodeName();
					if(StringUtil.sameStr(nodeName, "RYJXXMX")){
						readRYJXXMX(reader, project);
					}
					reader.moveUp();
				}
			}
			reader.moveUp();
		}
	}
	
	private void readRYJXXMX(HierarchicalStreamReader reader, Project project){
		String ghsj = readStrValue(reader,"GHSJ");     //GHSJ为空时不取标段名称
		if(StringUtil.isStringEmptyOrNull(ghsj))
			return;
		this.lastBDMC = readStrValue(reader,"BDMC");   //BDMC:标段名称
	}
	
	private void readGCZJZC(HierarchicalStreamReader reader, Survey survey, Project project) { // 下工程造价构成
		String strvalue, strTotal;
		// 招标甲供材料费
		strvalue = readStrValue(reader, "ZBJGCLF");
		setSurveyItemValue(survey, "招标甲供材料费", strvalue);
		// 工程造价
		strTotal = readStrValue(reader, "GCZJ");
		setSurveyItemValue(survey, "总造价", strTotal);
		// Double.valueOf throws NumberFormatException if GCZJ holds non-numeric text. An empty
		// total leaves the project total untouched.
		if (!StringUtil.isStringEmptyOrNull(strTotal)) {
			project.getResultValueSet().setValue("ALL", Double.valueOf(strTotal));
			project.setTotal(Double.valueOf(strTotal));
		}

	}


	protected void setSurveyValue(HierarchicalStreamReader reader, Survey survey) {
		Project project = (Project) survey.getOwner();
		String stringvalue;
		stringvalue = readStrValue(reader, "GCMC");
		if (stringvalue != null&& !StringUtil.isStringEmptyOrNull(stringvalue.trim()))
			project.setName(stringvalue);
		String prjNo = readStrValue(reader, "GCBH");
		if (prjNo != null&& !StringUtil.isStringEmptyOrNull(prjNo.trim()))
			project.setCode(prjNo);
		// Name and code are written to the survey even when blank, but they reach the project's
		// own name and code only when non-blank after trimming.
		setSurveyItemValue(survey, "工程名称", readStrValue(reader, "GCMC"));
		setSurveyItemValue(survey, "工程编号", readStrValue(reader, "GCBH"));

		SurveyItem sItem = survey.getItemByName("计价方式");

		stringvalue = readStrValue(reader, "JJLX");
		stringvalue = getJJLX(stringvalue);

		// A calc-type value that is already set in the survey is kept. The value from the file is
		// used only when that item is missing or blank.
		if (sItem == null || sItem.getValue() == null || sItem.getValue().trim().length() == 0) { // 只有默认为空时才从文件中读，否则以预设置的为准
			setSurveyItemValue(survey, "计价方式", stringvalue);
		}
		setSurveyItemValue(survey, "编制人", readStrValue(reader, "BZR"));
		setSurveyItemValue(survey, "复核人", readStrValue(reader, "FHR"));
		setSurveyItemValue(survey, "核对人", readStrValue(reader, "HDR"));
		setSurveyItemValue(survey, "编制日期", readStrValue(reader, "BZRQ"));
		setSurveyItemValue(survey, "复核日期", readStrValue(reader, "FHRQ"));
		setSurveyItemValue(survey, "核对日期", readStrValue(reader, "HDRQ"));
	}

	/**
	 * 将数据中的计价类型归为可识别的计价方式
	 * @param jjlx
	 * @return
	 */
	private String getJJLX(String jjlx){
		// Examples: "模拟清单计价" comes back unchanged. Any text containing "定额" becomes "定额计价". Any
		// other non-empty text becomes "清单计价". Empty input is returned as it came in.
		if(StringUtil.isEmpty(jjlx))
			return jjlx;
		if(StringUtil.sameStr(jjlx, "模拟清单计价"))
			return jjlx;
		if(jjlx.indexOf("定额")>=0){
			return "定额计价";
		}
		return "清单计价";
	}

	protected void readGCMS(HierarchicalStreamReader reader, Survey survey, Project project) { //设置下工程概况
		String nodeName = "";
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if ("JSDW".equals(nodeName)) {
				//建设单位
				readJSDW(reader, survey);
				//招标人法人
				String strvalue = readStrValue(reader, "ZBRDB");
				setSurveyItemValue(survey, "招标人法人", strvalue);
				//造价工程师
				strvalue = readStrValue(reader, "ZJGCS");
				setSurveyItemValue(survey, "造价工程师", strvalue);
				//中介机构
				strvalue = readStrValue(reader, "GCZJZXR");
				setSurveyItemValue(survey, "中介机构", strvalue);
				//中介机构法人
				strvalue = readStrValue(reader, "ZJZXRDB");
				setSurveyItemValue(survey, "中介机构法人", strvalue);
				//工程造价咨询人
				strvalue = readStrValue(reader, "GCZJZXR");
				setSurveyItemValue(survey, "工程造价咨询人", strvalue);
				//工程造价咨询人法人
				strvalue = readStrValue(reader, "ZJZXRDB");
				setSurveyItemValue(survey, "工程造价咨询人法人", strvalue);
			} else if ("SGDW".equals(nodeName)) {
				readSGDW(reader, survey);
				//承包人法人
				String strvalue = readStrValue(reader, "CBRDB");
				setSurveyItemValue(survey, "承包人法人", strvalue);
			} else if ("ZSM".equals(nodeName)) {
				// ZSM is handed to readZSM; other GCMS children are stepped over.
				readZSM(reader,project);
			}
			reader.moveUp();
		}

	}

	
    public boolean canConvert(Class type) {
	    return super.canConvert(type);
  	}
	
}
