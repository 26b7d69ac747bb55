/*
 * Converts a Project to and from an XStream bid XML tree, rooted in a GCZJZC cost-composition node
 * holding DXGC sub-project nodes. On writing, the survey is converted first. Total-price
 * attributes are then chosen from the configured bid listing type, or else from the budget-type
 * text, before each sub-project is delegated to its own converter. On reading, the converter fills
 * the project held by BidProjectHelper.bidprojectCtrl rather than creating one. It unlocks that
 * project's fields, reads the root attributes, GCMS and GCZJZC, drops lone blank listings and
 * recalculates, then restores or applies the locks. The static PrintCons.costItem is swapped to
 * the project only while marshal runs.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.extend.ISurvey;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.commonservice.matecode.MaterialCodeMapService;
import com.drametia.mole.bid.converter.BidAbstractConverter;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

import org.eclipse.core.internal.preferences.Base64;

/**
 * Several protected methods here do nothing in this class (readGCTZ, readOtherNode, readJJGD,
 * afterRead); the read loops call them at fixed points, so an override receives the reader already
 * positioned on the matching node.
 */
public class BidProjectConverter17 extends BidAbstractConverter implements Converter {
	/**
	 * Decides which totals are written, whether the contract-price item replaces the total, how
	 * the blank DXGC node is built, and the TZSY value.
	 */
	protected ConvertConfig config;

	public BidProjectConverter17(ConvertConfig config) {
		this.config = config;
	}

	@Override
	protected String[] getProperties() {
		return null;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {

		Project project = (Project) source;
		int prjDec = project.getProjectParam().getPrecision(project, "Total");

		// The shared static value is saved and pointed at this project while the survey and
		// sub-projects are written; the saved value is put back at the end of marshal.
		Object old = PrintCons.costItem;
		PrintCons.costItem = project;

		Survey survey = project.getSurvey();
		// The survey is converted before GCZJZC is opened, so its output precedes the
		// cost-composition node.
		context.convertAnother(survey);

		writer.startNode("GCZJZC");

		String totalValue = this.getZZJ(project, survey, prjDec);
		String jgclf = this.getJGCLF(project, prjDec);
		// The GCZJZC attributes have to be added right after startNode and before any DXGC child,
		// because an XStream writer accepts attributes only before child nodes.
		this.writeGCZJZC(writer, survey, totalValue, jgclf);

		// 单项工程（子项）
		List<BaseItem> list = project.getChildren();
		if (!CollectionUtil.isEmpty(list)) {
			for (BaseItem s : list) {
				this.writeObj(context, writer, "DXGC", (SubProject) s);
			}
		} else {
			// A project without sub-projects still gets one blank DXGC node, so GCZJZC is never
			// written without a child.
			this.writeEmptySubProject(writer, project);
		}
		writer.endNode();

		PrintCons.costItem = old;
		MaterialCodeMapService.closeCodeMap("FJXMLCodeMap.db");
	}

	protected void writeEmptySubProject(HierarchicalStreamWriter writer, Project project) {
		BidConverterUtil17.writeBlankNode4DXGC(writer, this.config, project.isQuotaPricingType());
	}

	protected String getZZJ(Project project1, Survey survey, int dec) {
		// With FBJ export on, the total is read from the 发包价合计 survey item instead of 总造价; either
		// value comes back as the survey's text.
		if (config.isExportFBJ()) {
			return SurveyUtil.getSurveyItemValue(survey, "发包价合计");
		}
		return SurveyUtil.getSurveyItemValue(survey, "总造价");
	}

	protected String getJGCLF(CostItem project, int dec) {
		if (!(project instanceof ISurvey)) {
			return "0";
		}
		ISurvey is = (ISurvey) project;
		String jgclf = "";
		// An invite-bid listing reads the tax-inclusive item, and every other listing type reads
		// 招标甲供材料费. A blank or missing result becomes "0", so callers never get an empty string.
		if (this.config.getBidListingType() == ConvertConfig.BidListType.INVITEBIDLIST_TYPE) {
			jgclf = SurveyUtil.getSurveyItemValue(is.getSurvey(), "甲供材料费(含税)");
		} else {
			jgclf = SurveyUtil.getSurveyItemValue(is.getSurvey(), "招标甲供材料费");
		}
		if (StringUtil.isStringEmptyOrNull(jgclf)) {
			return "0";
		}
		return jgclf;
	}

	protected void writeGCZJZC(HierarchicalStreamWriter writer, Survey survey, String totalValue, String jgclf) {
		ConvertConfig.BidListType bidListingType = this.config.getBidListingType();
		if (bidListingType != null) {
			// 按清单类型的顺序：招标清单、招标控制价、投标
			switch (bidListingType.ordinal() + 1) {
			case 1:
				this.writeZBQDTotalInfo(writer, jgclf);
				break;
			case 2:
				this.writeZBCtrlTotalInfo(writer, totalValue, jgclf);
				break;
			case 3:
				this.writeTBTotalInfo(writer, totalValue, jgclf);
				break;
			default:
				break;
			}
		} else {
			// Without a listing type, the config's budget type is used, and the survey's 编制类型 item
			// fills in when that is blank. The contains checks run in order, so the first match
			// wins; for example, "投标报价（竣工）" selects the bid branch.
			String budgettype = this.config.getBzlb();
			if (StringUtil.isStringEmptyOrNull(budgettype)) {
				budgettype = SurveyUtil.getSurveyItemValue(survey, "编制类型");
			}
			if (budgettype.contains("工程量清单")) {
				this.writeZBQDTotalInfo(writer, jgclf);
			} else if (budgettype.contains("招标控制价")) {
				this.writeZBCtrlTotalInfo(writer, totalValue, jgclf);
			} else if (budgettype.contains("投标报价")) {
				this.writeTBTotalInfo(writer, totalValue, jgclf);
			} else if (budgettype.contains("竣工结算")) {
				this.writeJGTotalInfo(writer, totalValue, jgclf);
			} else {
				this.writeDefTotalInfo(writer, totalValue, jgclf);
			}
		}
	}

	/**
	 * Used for unrecognised budget types. It writes the same attributes as the settlement case:
	 * bid and control totals are 0, and the total fills both settlement prices and GCZJ.
	 */
	protected void writeDefTotalInfo(HierarchicalStreamWriter writer, String totalValue, String jgclf) {
		writer.addAttribute("ZBKZJ", "0");
		this.writerDecStr(writer, "TBZJ", "0");
		writer.addAttribute("HTZJ", "0");
		writer.addAttribute("SSJSJ", totalValue);
		writer.addAttribute("SDJSJ", totalValue);
		this.writerDecStr(writer, "GCZJ", totalValue);
		this.writerDecStr(writer, "ZBJGCLF", jgclf);
		this.writerDecStr(writer, "TBJGCLF", jgclf);
		this.writerDecStr(writer, "HTJGCLF", jgclf);
		this.writerDecStr(writer, "JSJGCLF", jgclf);
		this.writeTZSY(writer);
	}

	protected void writeJGTotalInfo(HierarchicalStreamWriter writer, String totalValue, String jgclf) {
		writer.addAttribute("ZBKZJ", "0");
		this.writerDecStr(writer, "TBZJ", "0");
		writer.addAttribute("HTZJ", "0");
		writer.addAttribute("SSJSJ", totalValue);
		writer.addAttribute("SDJSJ", totalValue);
		this.writerDecStr(writer, "GCZJ", totalValue);
		this.writerDecStr(writer, "ZBJGCLF", jgclf);
		this.writerDecStr(writer, "TBJGCLF", jgclf);
		this.writerDecStr(writer, "HTJGCLF", jgclf);
		this.writerDecStr(writer, "JSJGCLF", jgclf);
		this.writeTZSY(writer);
	}

	/**
	 * For a bid, TBZJ and GCZJ carry the total and both material-fee fields for tender and bid
	 * carry jgclf, while the contract and settlement fields are 0.
	 */
	protected void writeTBTotalInfo(HierarchicalStreamWriter writer, String totalValue, String jgclf) {
		writer.addAttribute("ZBKZJ", "0");
		this.writerDecStr(writer, "TBZJ", totalValue);
		writer.addAttribute("HTZJ", "0");
		writer.addAttribute("SSJSJ", "0");
		writer.addAttribute("SDJSJ", "0");
		this.writerDecStr(writer, "GCZJ", totalValue);
		this.writerDecStr(writer, "ZBJGCLF", jgclf);
		this.writerDecStr(writer, "TBJGCLF", jgclf);
		writer.addAttribute("HTJGCLF", "0");
		writer.addAttribute("JSJGCLF", "0");
		this.writeTZSY(writer);
	}

	/**
	 * For a control price, ZBKZJ and GCZJ carry the total, and only the tender-stage material fee
	 * carries jgclf.
	 */
	protected void writeZBCtrlTotalInfo(HierarchicalStreamWriter writer, String totalValue, String jgclf) {
		this.writerDecStr(writer, "ZBKZJ", totalValue);
		writer.addAttribute("TBZJ", "0");
		writer.addAttribute("HTZJ", "0");
		writer.addAttribute("SSJSJ", "0");
		writer.addAttribute("SDJSJ", "0");
		this.writerDecStr(writer, "GCZJ", totalValue);
		this.writerDecStr(writer, "ZBJGCLF", jgclf);
		writer.addAttribute("TBJGCLF", "0");
		writer.addAttribute("HTJGCLF", "0");
		writer.addAttribute("JSJGCLF", "0");
		this.writeTZSY(writer);
	}

	/**
	 * A bill of quantities carries no price, so every price attribute is 0 and only the
	 * tender-stage owner-supplied material fee is written.
	 */
	protected void writeZBQDTotalInfo(HierarchicalStreamWriter writer, String jgclf) {
		writer.addAttribute("ZBKZJ", "0");
		writer.addAttribute("TBZJ", "0");
		writer.addAttribute("HTZJ", "0");
		writer.addAttribute("SSJSJ", "0");
		writer.addAttribute("SDJSJ", "0");
		writer.addAttribute("GCZJ", "0");
		this.writerDecStr(writer, "ZBJGCLF", jgclf);
		writer.addAttribute("TBJGCLF", "0");
		writer.addAttribute("HTJGCLF", "0");
		writer.addAttribute("JSJGCLF", "0");
		this.writeTZSY(writer);
	}

	public void writeTZSY(HierarchicalStreamWriter writer) {
		this.writerStr(writer, "TZSY", this.config.getLastTZSY());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// The project comes from the shared controller and is not built from the XML; when it is
		// null, nothing is read and null is returned.
		Project project = BidProjectHelper.bidprojectCtrl.getProject();
		if (project != null) {
			// All listing locks and the quota quantity lock are released so imported values can be
			// stored; the two quantity locks are saved first and restored after recalculation.
			this.setListingLock(project, false);
			project.getProjectParam().setListingUsedUnitPre(false);
			boolean isListingQtyLock = project.isListingQtyLock();
			boolean isQuotaQtyLock = project.isQuotaQtyLock();
			project.setListingQtyLock(false);
			project.setQuotaQtyLock(false);
			this.setInCtrlPriceMode(project, reader);
			this.readXMLInfo(reader, context, project);
			this.clearEmptyListing(project);
			// Quantities are recalculated before calc so that the totals use the imported
			// quantities.
			project.reCalcAllQty();
			project.calc();
			project.setListingQtyLock(isListingQtyLock);
			project.setQuotaQtyLock(isQuotaQtyLock);

			// For the 17 rule in model mode, the lock logic is handed to CostControlNBidUtil.
			// Otherwise every listing lock is set on, which overrides the listing quantity lock
			// restored just above, and an XM quota project also gets its quota locks set.
			if (CostQuotaUtil.is17CostQuota(project) && project.isInModel()) {// 17规则
				CostControlNBidUtil.changeLogic(project, true);
			} else {
				this.setListingLock(project, true);
				if (CostQuotaUtil.isXMCostQuota(project)) {
					this.setQuotaLock(project, true);
				}
			}
		}
		return project;
	}

	private void setListingLock(Project project, boolean lock) {
		project.setListingCodeLock(lock);
		project.setListingNameLock(lock);
		project.setListingFeatureLock(lock);
		project.setListingQtyLock(lock);
		project.setListingUnitLock(lock);
		project.setListingOrderLock(lock);
	}

	private void setQuotaLock(Project project, boolean lock) {
		project.setQuotaNameLock(lock);
		project.setQuotaUnitLock(lock);
		project.setQuotaQtyLock(lock);
		project.setQuotaOrderLock(lock);
	}

	/**
	 * Root attributes are copied into the survey before the children are walked; each child is
	 * handled between moveDown and moveUp, so the handlers must leave the reader on that child.
	 */
	private void readXMLInfo(HierarchicalStreamReader reader, UnmarshallingContext context, Project project) {

		Survey survey = project.getSurvey();
		this.setSurveyValue(reader, survey);

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodename = reader.getNodeName();

			if ("GCMS".equals(nodename)) // 工程描述
			{
				this.readGCMS(reader, survey, project, context);
			} else if ("GCZJZC".equals(nodename)) // 工程造价组成
			{
				this.readGCZJZC(reader, context, project, survey);
			} else {
				this.readOtherNode(reader, project, nodename);
			}

			reader.moveUp();
		}

		this.afterRead(context, project);

	}

	/**
	 * Only the ZBJGCLF attribute is taken from GCZJZC. Each DXGC child is converted as a
	 * SubProject with the project passed as its parent, and other children are stepped over.
	 */
	protected void readGCZJZC(HierarchicalStreamReader reader, UnmarshallingContext context, Project project, Survey survey) {
		setSurveyItemValue(survey, "招标甲供材料费", reader.getAttribute("ZBJGCLF"));

		while (reader.hasMoreChildren()) {
			this.readChild(reader, context, project);
		}
	}

	protected void readChild(HierarchicalStreamReader reader, UnmarshallingContext context, Project project) {
		reader.moveDown();
		String nodename = reader.getNodeName();
		if ("DXGC".equals(nodename)) {
			context.convertAnother(project, SubProject.class);
		}
		reader.moveUp();
	}

	protected void afterRead(UnmarshallingContext context, Project project) {

	}

	/**
	 * The consulting-firm attributes GCZJZXR and ZJZXRDB are each stored under two survey items,
	 * the 工程造价咨询人 pair and the 中介机构 pair.
	 */
	private void readGCMS(HierarchicalStreamReader reader, Survey survey, Project project, UnmarshallingContext context) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodename = "";
			nodename = reader.getNodeName();

			if ("JSDW".equals(nodename)) // 建设单位
			{
				this.setSurveyItemValue(survey, "招标人", reader.getAttribute("ZBR")); // 招标人
				this.setSurveyItemValue(survey, "招标人法人", reader.getAttribute("ZBRDB")); // 招标人法人
				this.setSurveyItemValue(survey, "发包人", reader.getAttribute("FBR")); // 发包人
				this.setSurveyItemValue(survey, "发包人法人", reader.getAttribute("FBRDB")); // 发包人法人
				this.setSurveyItemValue(survey, "工程造价咨询人", reader.getAttribute("GCZJZXR")); // 工程造价咨询人
				this.setSurveyItemValue(survey, "工程造价咨询人法人", reader.getAttribute("ZJZXRDB")); // 工程造价咨询人法人

				this.setSurveyItemValue(survey, "中介机构", reader.getAttribute("GCZJZXR")); // 中介机构
				this.setSurveyItemValue(survey, "中介机构法人", reader.getAttribute("ZJZXRDB")); // 中介机构法人
				this.setSurveyItemValue(survey, "造价工程师", reader.getAttribute("ZJGCS")); // 造价工程师
			} else if ("SGDW".equals(nodename)) // 施工单位
			{
				this.setSurveyItemValue(survey, "投标人", reader.getAttribute("TBR")); // 投标人
				this.setSurveyItemValue(survey, "投标人法人", reader.getAttribute("TBRDB")); // 投标人法人
				this.setSurveyItemValue(survey, "承包人", reader.getAttribute("CBR")); // 承包人
				this.setSurveyItemValue(survey, "承包人法人", reader.getAttribute("CBRDB")); // 承包人法人
			} else if ("ZSM".equals(nodename)) // 综述描述
			{
				this.readZSM(reader, project, context);
			}

			reader.moveUp();
		}
	}

	protected void readGCTZ(HierarchicalStreamReader reader, Project project, UnmarshallingContext context) {
	}

	protected void readOtherNode(HierarchicalStreamReader reader, Project project, String nodeName) {
	}

	/**
	 * A control-price budget type puts a 17-quota project into bidding mode and any other project
	 * into controlling mode; other budget types leave both modes unchanged.
	 */
	protected void setInCtrlPriceMode(Project project, HierarchicalStreamReader reader) {
		String bzlb = this.readStrValue(reader, "BZLB");
		if (bzlb.indexOf("招标控制价") >= 0) {
			if (project.is17CostQuota()) {
				project.setInBiding(true);
			} else {
				project.setInControlling(true);
			}
		}
	}

	@Override
	public boolean canConvert(Class type) {
		return Project.class.equals(type);
	}

	/**
	 * The survey's owner is taken to be the Project. The name and code change only for non-blank
	 * attributes, whereas the survey items accept any attribute that is present, including a blank
	 * one.
	 */
	protected void setSurveyValue(HierarchicalStreamReader reader, Survey survey) {
		Project project = (Project) survey.getOwner();

		// 更新项目的编号和名称
		String stringvalue = reader.getAttribute("GCMC");
		if (stringvalue != null && !StringUtil.isStringEmptyOrNull(stringvalue.trim())) {
			project.setName(stringvalue);
		}
		String prjNo = reader.getAttribute("GCBH");
		if (prjNo != null && !StringUtil.isStringEmptyOrNull(prjNo.trim())) {
			project.setCode(prjNo);
		}

		this.setSurveyItemValue(survey, "工程名称", reader.getAttribute("GCMC")); // 工程名称
		this.setSurveyItemValue(survey, "工程编号", reader.getAttribute("GCBH")); // 工程编号

		SurveyItem sItem = survey.getItemByName("计价方式");
		stringvalue = reader.getAttribute("JJLX");
		// 归一为定额计价或清单计价，模拟清单计价保持不变
		stringvalue = getJJLX(stringvalue);
		// An existing 计价方式 is kept; the file's value applies only when the survey item is missing or blank.
		if (sItem == null || sItem.getValue() == null || sItem.getValue().trim().length() == 0) {
			this.setSurveyItemValue(survey, "计价方式", stringvalue);
			project.setCalcType(stringvalue); // 计价方式
		}

		this.setSurveyItemValue(survey, "编制人", reader.getAttribute("BZR")); // 编制人
		this.setSurveyItemValue(survey, "复核人", reader.getAttribute("FHR")); // 复核人
		this.setSurveyItemValue(survey, "核对人", reader.getAttribute("HDR")); // 核对人
		this.setSurveyItemValue(survey, "编制日期", reader.getAttribute("BZRQ")); // 编制日期
		this.setSurveyItemValue(survey, "复核日期", reader.getAttribute("FHRQ")); // 复核日期
		this.setSurveyItemValue(survey, "核对日期", reader.getAttribute("HDRQ")); // 核对日期

	}

	/**
	 * Maps the file's pricing text to one of two forms. Examples: "综合定额计价" becomes "定额计价", "工程量清单"
	 * becomes "清单计价", and "模拟清单计价", null and empty strings pass through unchanged.
	 */
	private String getJJLX(String jjlx) {
		if (StringUtil.isEmpty(jjlx)) {
			return jjlx;
		}
		if (StringUtil.sameStr(jjlx, "模拟清单计价")) {
			return jjlx;
		}
		if (jjlx.indexOf("定额") >= 0) {
			return "定额计价";
		}
		return "清单计价";
	}

	protected void readZSM(HierarchicalStreamReader reader, Project project, UnmarshallingContext context) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();

			// An NR value is Base64-decoded using the platform default charset and then converted
			// from RTF to plain text. If decoding throws, the stack trace is printed and the
			// undecoded text goes on to the RTF conversion.
			if ("NR".equals(nodeName) && !"".equals(reader.getValue().trim())) // 工程描述内容，Base64编码
			{
				String desc = reader.getValue();
				if (desc != null) {
					try {
						desc = new String(Base64.decode(desc.getBytes()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				project.setDescription(StringUtil.rtfToPlainText(desc));
			} else if ("GCTZ".equals(nodeName)) {
				this.readGCTZ(reader, project, context);
			} else if ("JJGD".equals(nodeName)) {
				this.readJJGD(reader, project, context);
			}

			reader.moveUp();
		}
	}

	protected void readJJGD(HierarchicalStreamReader reader, Project project, UnmarshallingContext context) {
	}

	/**
	 * A null value is ignored, so an attribute absent from the XML keeps the existing item, while
	 * an empty string overwrites it. Expression items also get the edit value, and any exception
	 * from the survey is swallowed.
	 */
	protected void setSurveyItemValue(Survey survey, String name, String value) {
		if (name == null || "".equals(name.trim()) || value == null) {
			return;
		}
		SurveyItem surveyitem = survey.getItemByName(name);

		try {
			if (surveyitem == null) {
				surveyitem = new SurveyItem();
				surveyitem.setName(name);
				surveyitem.setValue(value);

				survey.add(surveyitem);
			} else {
				surveyitem.setValue(value);
				if (SurveyItem.ClassType.EXPRESSION == surveyitem.getClassType()) {
					surveyitem.setEditValue(value);
				}
			}
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * A listing counts as blank only when its name and its code are both empty.
	 */
	protected boolean isEmptyListing(Listing listing) {
		if (StringUtil.isStringEmptyOrNull(listing.getName()) && StringUtil.isStringEmptyOrNull(listing.getCode())) {
			return true;
		}
		return false;
	}

	/**
	 * 去除多余的空白清单
	 * 
	 * @param project
	 */
	protected void clearEmptyListing(Project project) {
		// Quota-priced projects keep all listings. For unit-cost projects, only top-level captions
		// (level 0) are checked, and a listing is deleted from its owner only when it is the
		// caption's single related listing and blank.
		if (project.isQuotaPricingType()) {
			return;
		}

		if (project.isUnitCost()) {
			List<Caption> subs = project.getChildrenByClass(Caption.class);
			for (Caption caption : subs) {
				if (caption.getLevel() > 0) {
					continue;
				}
				List<Listing> listings = caption.getRelatedListing();
				if (listings != null && listings.size() == 1) {
					Listing listing = listings.get(0);
					if (isEmptyListing(listing)) {
						IBaseItem owner = listing.getOwner();
						if (owner instanceof BaseItem) {
							((BaseItem) owner).delete(listing);
						}
					}
				}
			}
		} else {
			// For other projects, each specialty's FX group and CS measure cost lose their child
			// at index 0 only when that child is their single item and is a blank Listing; a
			// container with two items, even if both are blank, keeps them.
			List<SpecListing> specListings = project.getChildrenByClass(SpecListing.class);
			if (CollectionUtil.isEmpty(specListings)) {
				return;
			}
			for (SpecListing specListing : specListings) {
				// 删除分项、措施中唯一的空白清单
				IScript fbObj = specListing.getObjectByName("FX");
				if (fbObj instanceof GrpListing) {
					GrpListing grp = (GrpListing) fbObj;
					if (grp.subSize() == 1 && grp.getItem(0) instanceof Listing && isEmptyListing((Listing) grp.getItem(0))) {
						grp.delete(0);
					}
				}

				IScript csObj = specListing.getObjectByName("CS");
				if (csObj instanceof StepCost) {
					StepCost step = (StepCost) csObj;
					if (step.subSize() == 1 && step.getItem(0) instanceof Listing && isEmptyListing((Listing) step.getItem(0))) {
						step.delete(0);
					}
				}
			}
		}
	}

}
