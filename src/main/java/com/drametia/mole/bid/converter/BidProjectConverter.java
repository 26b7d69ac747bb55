/*
 * Turns a Project into a bid XML tree through XStream and fills a project back from such a tree.
 * marshal writes header attributes, the GCMS survey, a GCXMZJ summary with one FYXM row per
 * sub-project, and then one DXGC node per sub-project. When there are no sub-projects it writes
 * blank nodes instead. unmarshal does not create a project: it fills the one held by
 * BidProjectHelper's controller between releasing and re-setting its locks. While marshal runs,
 * the global PrintCons.costItem points at the project being written and is restored at the end.
 */
package com.drametia.mole.bid.converter;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.commonservice.matecode.MaterialCodeMapService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

import org.eclipse.core.internal.preferences.Base64;

//将工程XML文件转换为工程
public class BidProjectConverter extends BidAbstractConverter implements Converter{

	/**
	 * ConvertConfig
	 */
	private ConvertConfig config;

	public BidProjectConverter(ConvertConfig config) {
		this.config=config;
	}

	@Override
	protected String[] getProperties() {
		return null;
	}
	
	private String getXMLVersion() {
		return config.getXmlType().getVersion();
	}
	
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		Project project = (Project) source;	
		// The previous PrintCons.costItem is saved here and put back after the whole tree is
		// written, so any code reading that global during marshalling sees this project.
		Object oldCostItem=PrintCons.costItem;
		PrintCons.costItem=project;
		// This precision applies only to the JE amounts; AQWMF and GF are written with precision
		// 0.
		int dec = -2;// 金额精度
		//项目属性
		writer.addAttribute("WJMC", config.getXmlType().getTitle());// 文件名称
		writer.addAttribute("Ver", this.getXMLVersion());
		ConvertConfig.BidListType bidListingType = config.getBidListingType();
		// A chosen listing type takes priority over any configured or survey value. Its ordinal
		// plus one picks the case: the second constant has ordinal 1, which gives case 2 and
		// writes 招标控制价. An ordinal past the third writes no BZLB attribute.
		if(bidListingType!=null)
			//直接使用用户选择的标志
			//工程量清单：1,招标控制价：2,投标报价：3
		switch (bidListingType.ordinal()+1) {
		case 1:writer.addAttribute("BZLB", "工程量清单");//导出工程量清单
			break;
		case 2:writer.addAttribute("BZLB", "招标控制价");//导出招标控制价
			break;
		case 3:writer.addAttribute("BZLB", "投标报价");//导出投标报价
			break;
		}
		else {
			// Without a chosen type, the configured 编制类型 is used, falling back to the survey item
			// of that name. A value containing 工程量清单 turns on listing export, which selects the
			// zero-amount summary branch below.
			String budgettype=config.getBzlb();//预算类型
			if(StringUtil.isStringEmptyOrNull(budgettype)){
				budgettype = SurveyUtil.getSurveyItemValue(project.getSurvey(),"编制类型");
			}
			writerStr(writer, "BZLB",budgettype);//预算类型,工程量清单
			if(budgettype.contains("工程量清单")) //工程量清单
				config.setExportListing(true);
		}
		writeObj(context,writer, "GCMS",  project.getSurvey());//工程描述信息
        
		List<BaseItem> items = project.getChildren();// 子项目列表
		if (items != null && !items.isEmpty()) {
		    // In listing export each FYXM row carries only its index and name, with every amount
		    // written as zero. Otherwise the sub-project's total, safety fee and GFHJ value are
		    // written.
		    if (config.isExportListing()) {
		        // 工程造价汇总
		        writer.startNode("GCXMZJ");
		        for (int i = 0; i <= items.size() - 1; i++) {
		            // Every child of the project is cast to SubProject, so any other child type
		            // throws ClassCastException.
		            SubProject subproject = (SubProject) items.get(i);
		            writer.startNode("FYXM");
		            // XH is 1-based, so the first sub-project gets 1.
		            writerStr(writer, "XH",String.valueOf(i+1));// 序号
		            writerStr(writer, "XMMC", subproject.getName());// 项目名称
		            writerStr(writer, "FL", "0");// 费率
		            writerStr(writer, "JE", "0");// 金额
		            writerStr(writer, "JSBF", "");// 计税标识 甲供主材且不含税 / 甲供材料且含税 /
		            // 发包人采购暂估价材料 / 甲供设备 /
		            // 甲供工程且不含税
		            writerStr(writer, "AQWMF", "0");// 安全文明费
		            writerStr(writer, "GF", "0");// 规费
		            writer.endNode();
		        }
		        writer.endNode();
		    } else {// 造价金额
		    	writer.startNode("GCXMZJ");
		    	for(int i=0;i<=items.size()-1;i++){
					 SubProject subproject=(SubProject)items.get(i);
					 writer.startNode("FYXM");
					 writerStr(writer, "XH", String.valueOf(i+1));//序号
					 writerStr(writer, "XMMC",subproject.getName());//项目名称
					 writerStr(writer, "FL","0");//费率
					 writerDec(writer, "JE", subproject.getTotal(),dec);//金额
					 writerStr(writer, "JSBF","");//计税标识   甲供主材且不含税/甲供材料且含税/发包人采购暂估价材料/甲供设备/甲供工程且不含税
					 writerDec(writer, "AQWMF",getAQWMF(subproject),0);//安全文明费
					 writerDec(writer, "GF", subproject.getValueByName("GFHJ"),0);//规费
					 writer.endNode();
				 }
				 writer.endNode(); 
			}    
		    // 单项工程概况上下文进行序列化
		    for (BaseItem item : items) {
		        // The details are written after the loop that closes GCXMZJ, so the summary
		        // precedes all DXGC nodes.
		        writeObj(context, writer, "DXGC", (SubProject) item);
		    }
		}else{
			BidConverterUtil.writeBlankNode4GCXMZJ(writer);
			// The blank DXGC node depends on whether the project uses quota pricing.
			BidConverterUtil.writeBlankNode4DXGC(writer,config,project.isQuotaPricingType());
		}
		PrintCons.costItem=oldCostItem;
		// The code map named FJXMLCodeMap.db is closed only after the whole project has been
		// written.
		MaterialCodeMapService.closeCodeMap("FJXMLCodeMap.db");
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		// The target comes from the shared controller. When it is null, nothing is read and null
		// is returned.
		Project project = BidProjectHelper.bidprojectCtrl.getProject();
		if(project!=null){
			// The listing locks and both quantity locks are released so that imported values can
			// be set. The two quantity-lock states are restored afterwards. setListingLock(true)
			// runs last, so the six listing locks end true, including the listing quantity lock,
			// whatever they were before.
			setListingLock(project,false);
			project.getProjectParam().setListingUsedUnitPre(false);
			boolean isListingQtyLock=project.isListingQtyLock(),isQuotaQtyLock=project.isQuotaQtyLock();
			project.setListingQtyLock(false);
			project.setQuotaQtyLock(false);
			//计算类型	招标控制价、投标报价	
			setInCtrlPriceMode(project, reader);
			// 查询次转换器通过何种映射规则生成的xml文档
			String rootNodeName = reader.getNodeName();
			// A XiangMuInfo root is read one level down, and only when SPEC_XML_ZHANGZHOU is on. A
			// GCZJWJ root is read directly. Any other root leaves the content unread, and the
			// project is only recalculated.
			if ("XiangMuInfo".equalsIgnoreCase(rootNodeName)) {
			    if (GlobalParams.getParams().getBoolParam(
			            "SPEC_XML_ZHANGZHOU", false)) {// 漳州预算的方式导出，需要兼容该格式
			        reader.moveDown();
			        readXMLInfo(reader, context, project);
			        reader.moveUp();
			    } 
			} else if("GCZJWJ".equalsIgnoreCase(rootNodeName)) {
			    readXMLInfo(reader, context, project);
			}
			
			// Recalculation runs while the quantity locks are still released.
			project.reCalcAllQty();
			project.calc();
			project.setListingQtyLock(isListingQtyLock);
			project.setQuotaQtyLock(isQuotaQtyLock);
			setListingLock(project,true);
		}
		
		return project;
	}
	
	private void setListingLock(Project project,boolean locked){
		project.setListingCodeLock(locked);
		project.setListingNameLock(locked);
		project.setListingFeatureLock(locked);
		project.setListingQtyLock(locked);
		project.setListingUnitLock(locked);
		project.setListingOrderLock(locked);
	}
	
	private void readXMLInfo(HierarchicalStreamReader reader, UnmarshallingContext context, Project project){
		// GCMS fills the survey, and each DXGC is converted as a SubProject with the project as
		// parent. Other children are skipped. The moveUp after every child keeps the reader at
		// this level.
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if("GCMS".equals(nodeName))	//工程描述
				setSurveyValue(reader,project.getSurvey());
			else if("DXGC".equals(nodeName))	//读取单项工程
				context.convertAnother(project, SubProject.class);
			reader.moveUp();
		}
	}
	
	private void setInCtrlPriceMode(Project project, HierarchicalStreamReader reader){
		// Only 招标控制价 changes anything: projects on the 17 cost quota get the bidding flag and all
		// others the controlling flag.
		String bzlb = readStrValue(reader, "BZLB");
		if("招标控制价".equals(bzlb)) {
			if(project.is17CostQuota())
				project.setInBiding(true);
			else
				project.setInControlling(true);
		}
	}

	@Override
	public boolean canConvert(Class type) {
		// Only the exact Project class matches; subclasses are not converted.
		return Project.class.equals(type);
	}
	
	/**
	 * 工程描述信息
	 * @param reader
	 * @param survey
	 */
	protected void setSurveyValue(HierarchicalStreamReader reader,Survey survey){
		// The survey's owner must be a Project. The name changes only for a non-blank GCMC. The
		// 工程名称 item still takes a blank GCMC, because setSurveyItemValue skips only null values.
		Project project=(Project)survey.getOwner();
		String stringvalue=reader.getAttribute("GCMC");
		if ( stringvalue!=null && !"".equals(stringvalue.trim())) project.setName(stringvalue);
		setSurveyItemValue(survey,"工程名称", reader.getAttribute("GCMC"));
		SurveyItem sItem = survey.getItemByName("计价方式");
		//定额计价或者清单计价
		stringvalue=reader.getAttribute("JJLX");
		// JJLX containing 定额 maps to 定额计价. Anything else, including a missing attribute, maps to
		// 清单计价.
		if(stringvalue!=null && stringvalue.indexOf("定额")>=0){		
			stringvalue = "定额计价";
		}
		else 
			stringvalue = "清单计价";
		//计价方式为空时才写入，默认为清单计价
		if(sItem == null || sItem.getValue() ==null || sItem.getValue().trim().length() == 0){
			setSurveyItemValue(survey,"计价方式", stringvalue);
			project.setCalcType(stringvalue);
		}
		setSurveyItemValue(survey,"编制人",  reader.getAttribute("BZR"));
		setSurveyItemValue(survey,"复核人",  reader.getAttribute("FHR"));
		setSurveyItemValue(survey,"核对人",  reader.getAttribute("HDR"));
		setSurveyItemValue(survey,"编制日期",  reader.getAttribute("BZRQ"));
		setSurveyItemValue(survey,"复核日期",  reader.getAttribute("FHRQ"));
		setSurveyItemValue(survey,"核对日期",  reader.getAttribute("HDRQ"));
		String nodeName="";
		// The same FRDB attribute feeds 招标人法人 under JSDW and 承包人法人 under SGDW. Children other than
		// JSDW, SGDW and ZSM are skipped.
		while(reader.hasMoreChildren()){
			reader.moveDown();
			nodeName=reader.getNodeName();
			if("JSDW".equals(nodeName)){//建设单位
				setSurveyItemValue(survey,"招标人", reader.getAttribute("ZBR"));
				setSurveyItemValue(survey,"招标人法人", reader.getAttribute("FRDB"));
				setSurveyItemValue(survey,"发包人", reader.getAttribute("FBR"));
				setSurveyItemValue(survey,"发包人法人", reader.getAttribute("FBRDB"));
				setSurveyItemValue(survey,"中介机构", reader.getAttribute("ZJDW"));
				setSurveyItemValue(survey,"中介机构法人", reader.getAttribute("ZJFRDB"));
			}else if("SGDW".equals(nodeName)){//承包商
				setSurveyItemValue(survey,"投标人", reader.getAttribute("TBR"));
				setSurveyItemValue(survey,"投标人法人", reader.getAttribute("TBRDB"));
				setSurveyItemValue(survey,"承包人", reader.getAttribute("CBR"));
				setSurveyItemValue(survey,"承包人法人", reader.getAttribute("FRDB"));
			}
			else if("ZSM".equals(nodeName))//工程说明为"ZSM"
				readZSM(reader,project);
				
			reader.moveUp();//返回上一个结点
		}	
	}
	/**
	 * 读取说明信息
	 * @param reader
	 * @param project
	 */
	protected void readZSM(HierarchicalStreamReader reader,Project project){
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName=reader.getNodeName();		
			// NR text is Base64-decoded into a String with the platform charset. If decoding
			// throws, the raw text is kept. Either way the text is converted from RTF to plain
			// text. Each non-blank NR overwrites the description, so the last one wins.
			if ("NR".equals(nodeName) && !"".equals(reader.getValue().trim())){
				String desc = reader.getValue();
				if (desc != null) {
					try {
						desc = new String(Base64.decode(desc.getBytes()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				project.setDescription(StringUtil.rtfToPlainText(desc));
			}
			reader.moveUp();//返回上一个结点			
		}
	}
	
	protected void setSurveyItemValue(Survey survey, String name, String value){
		// Null or blank names and null values are ignored, but an empty value is stored. A missing
		// item is created and added to the survey. Exceptions while setting are swallowed.
		if(name == null || "".equals(name.trim()) || value == null)
			return;
		SurveyItem surveyitem =survey.getItemByName(name);
		try{
			if(surveyitem == null){
				surveyitem = new SurveyItem();
				surveyitem.setName(name);
				surveyitem.setValue(value);
				survey.add(surveyitem);
			}else
				surveyitem.setValue(value);
		}
		catch(Exception e){
			return;
		}
	}
}
