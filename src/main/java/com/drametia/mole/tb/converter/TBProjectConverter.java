/*
 * Converts a cost Project to and from a bid-exchange XML tree through the XStream Converter
 * interface. marshal writes four sections in order: PRJSURVEY, BIDDINGLIST, PRJMATERIALS and
 * BRANDMATERIALS. It hands each sub-project to the XStream context and writes material rows
 * itself. unmarshal fills the project given to the three-argument constructor from those same
 * sections. It then links contents to the imported materials, rebuilds missing quota data and,
 * when configured, seeds audit values. Codes such as the RCJTYPE letters, the YBH code split and
 * the SOFTID marker are mapped one way when writing and back the other way when reading.
 */
package com.drametia.mole.tb.converter;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.FeeHolderAudit;
import com.drametia.atom.cost.business.listing.BrandDetail;
import com.drametia.atom.cost.business.listing.BrandTable;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.LockMementoUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.policy.PolicySchemeManage;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.tb.util.TbUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.mole.trans.util.SurveyVarMapUtil;
import com.drametia.mole.trans.util.ZTBUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TBProjectConverter implements Converter {
	
	/**
	 * Quantity threshold for material rows: a material whose total quantity is at or below 0.0001
	 * is left out of PRJMATERIALS.
	 */
	private static final double LIMIT = 0.0001;
	
	/**
	 * Project that unmarshal fills and returns; only the three-argument constructor sets it.
	 */
	private Project importTBPrj;
	
	private ConvertConfig config;
	
	/**
	 * Helper used for audit import and code handling; only the three-argument constructor sets it,
	 * so readAuditData and setMaterialCode need that constructor.
	 */
	private ZTBUtil util;
	
	/**
	 * Material destination used by setMaterialCode; replaced with the target project's destination
	 * when a project is supplied.
	 */
	private MateDest dest = MateDest.defaultDest();
	
	public TBProjectConverter(ConvertConfig config) {
		this.config = config;
	}
	
	public TBProjectConverter(Project project, ConvertConfig config , ZTBUtil util) {
		this.importTBPrj = project;
		this.config = config;
		this.util = util;
		dest = MateDestUtil.getMateDestFrom(project);
	}
	
	/**
	 * Header for 16 quotas comes from the configured TB type when present, else the fixed pair;
	 * for 17 quotas VER is 2.1 only when the executor has XJJ2017_15. Projects of neither kind get
	 * no LISTRULE or VER.
	 */
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Project project = (Project) source;
		
		if (project.is16CostQuota()) {
			if (config != null && config.getTbType() != null) {
				ConvertUtil.writeString(writer, "LISTRULE", config.getTbType().getListingRule());
				ConvertUtil.writeString(writer, "VER", config.getTbType().getVer());
			} else {
				ConvertUtil.writeString(writer, "LISTRULE", "2013");
				ConvertUtil.writeString(writer, "VER", "1.1");
			}
		} else if (project.is17CostQuota()) {
			ConvertUtil.writeString(writer, "LISTRULE", "2013");
			
			if (project.getExecutor().hasXJJ2017_15()) {
				ConvertUtil.writeString(writer, "VER", "2.1");
			} else {
				ConvertUtil.writeString(writer, "VER", "2.0");
			}
		}
		
		// The project is published in PrintCons.costItem while the sections are written, and the
		// previous value is put back at the end.
		Object oldCostItem = PrintCons.costItem;
		PrintCons.costItem = project;
		
		// The equip-mate collection is emptied first so that writeMaterials reads only what is
		// gathered while this project's list is written. The order survey, list, materials matters
		// because writeMaterials reads that collection before the second clear.
		ConvertUtil.clearEquipMates();
		
		writeSurvey(writer, project);
		writePrjList(writer, context, project);
		writeMaterials(writer, project);
		ConvertUtil.clearEquipMates();
		
		writeBrandMaterials(writer, project);
		
		PrintCons.costItem = oldCostItem;
	}
	
	/**
	 * Writes BIDDINGLIST with a SUMMARY total, then one SGLENG node per child of the project, each
	 * converted by whatever converter the context picks for that child.
	 */
	private void writePrjList(HierarchicalStreamWriter writer, MarshallingContext context,
			Project project) {
		writer.startNode("BIDDINGLIST");
		Double zjhzqy = project.getValueByName("ZJHZQY");
		if (zjhzqy == null) {
			zjhzqy = new Double(0);
		}
		// SUMMARY stays "0" when the executor has 2017LBFTZ. FJ cost quotas use the project total;
		// all others use the ZJHZQY value, with a missing value treated as 0.
		String qyTotal = "0";
		if (!project.getExecutor().has2017LBFTZ()) {
			if (CostQuotaUtil.isFJCostQuota(project)) {
				qyTotal = FormatUtil.roundDecimal(project.getTotal(), 6);
			} else {
				qyTotal = FormatUtil.roundDecimal(zjhzqy, 6);
			}
		}
		
		ConvertUtil.writeString(writer, "SUMMARY", qyTotal);
		
		if (project.subSize() > 0) {
			List<BaseItem> items = project.getChildren();
			for (BaseItem item : items) {
				writer.startNode("SGLENG");
				context.convertAnother(item);
				writer.endNode();
			}
		}
		writer.endNode();
	}
	
	private void writeSurvey(HierarchicalStreamWriter writer, Project project) {
		writer.startNode("PRJSURVEY");
		Survey survey = project.getSurvey();
		
		// SOFTID marks whether GD_MATE_PROVIDER was on; readSurvey turns the flag back on only
		// when it reads the MOLEHY_GD marker.
		String softID = "MOLE";
		IProjectParam projectParam = project.getProjectParam();
		boolean gdProvider = projectParam.getBoolParam("GD_MATE_PROVIDER");
		if (gdProvider) {
			softID = "MOLEHY_GD";
		}
		
		ConvertUtil.writeValueNode(writer, "SOFTID", softID);
		ConvertUtil.writeValueNode(writer, "DISVER", ApplicationInfo.fetchAppVersoin().getSimpleVersion());
		ConvertUtil.writeValueNode(writer, "PRJID", "P");
		ConvertUtil.writeValueNode(writer, "PRJNAME", project.getName());
		ConvertUtil.writeValueNode(writer, "BIDDERNO", "");
		ConvertUtil.writeValueNode(writer, "BIDDERNAME", getSurveyItemValue(survey, "投标人"));
		ConvertUtil.writeValueNode(writer, "CONSTRUCTORID", "");
		ConvertUtil.writeValueNode(writer, "CONSTRUCTORNAME", getSurveyItemValue(survey, "建设单位"));
		ConvertUtil.writeMonfiles(writer, project);
		ConvertUtil.writeValueNode(writer, "ARCHTYPE", getSurveyItemValue(survey, "结构质式"));
		ConvertUtil.writeValueNode(writer, "BUILDINGTYPE", getSurveyItemValue(survey, "建筑类别"));
		ConvertUtil.writeValueNode(writer, "AREA", getAreaValue(survey, "总建筑面积"));
		ConvertUtil.writeValueNode(writer, "FLOORS", "");
		// BIDPRICE follows the same rule as SUMMARY in writePrjList. BIDPRICELBF below is always
		// the project total.
		String qyTotal = "0";
		if (!project.getExecutor().has2017LBFTZ()) {
			if (CostQuotaUtil.isFJCostQuota(project)) {
				qyTotal = FormatUtil.roundDecimal(project.getTotal(), 6);
			} else {
				Double zjhzqy = project.getValueByName("ZJHZQY");
				qyTotal = FormatUtil.roundDecimal((zjhzqy == null ? 0 : zjhzqy.doubleValue()), 6);
			}
		}
		
		ConvertUtil.writeValueNode(writer, "BIDPRICE", qyTotal);
		ConvertUtil.writeValueNode(writer, "BIDPRICELBF", FormatUtil.roundDecimal(project.getTotal(), 6));
		
		// QGF and LR are taken from the result value set and rounded with
		// FuncMath.roundFloatTo(..., -2) before being formatted to six decimals.
		double qgf = FuncMath.roundFloatTo(ValueSetUtil.getValue("QGF", project.getResultValueSet()), -2);
		double lr = FuncMath.roundFloatTo(ValueSetUtil.getValue("LR", project.getResultValueSet()), -2);
		
		// SHJGCLF is written only for 17 quotas. With XJJ2017_15 it is the ATJGCL value rounded to
		// two decimals, and "0" when absent; otherwise it is the survey item text, and "0" when
		// that is null.
		if (project.is17CostQuota()) {
			if (project.getExecutor().hasXJJ2017_15()) {
				Double jgclf = project.getValueByName("ATJGCL");
				ConvertUtil.writeValueNode(writer, "SHJGCLF", jgclf == null ? "0" : FormatUtil.roundDecimal(jgclf.doubleValue(), 2));
			} else {		
				String jgclf = getSurveyItemValue(survey, "招标甲供材料费");
				ConvertUtil.writeValueNode(writer, "SHJGCLF", jgclf == null ? "0" : jgclf);
			}
		}
		
		ConvertUtil.writeValueNode(writer, "QGF", FormatUtil.roundDecimal(qgf, 6));
		ConvertUtil.writeValueNode(writer, "LR", FormatUtil.roundDecimal(lr, 6));
		// JJLX collapses the pricing-method survey text to "定额" when it contains that word, else
		// "清单". readSurvey expands these back to the longer forms.
		ConvertUtil.writeValueNode(writer, "JJLX",
				getSurveyItemValue(survey, "计价方式").indexOf("定额") >= 0 ? "定额" : "清单");
		ConvertUtil.writeValueNode(writer, "ZYLB", ConvertUtil.getFirstUnitProjectType(project));
		
		ConvertUtil.writeValueNode(writer, "BZR", getSurveyItemValue(survey, "编制人"));
		ConvertUtil.writeValueNode(writer, "FHR", getSurveyItemValue(survey, "复核人"));
		ConvertUtil.writeValueNode(writer, "HDR", getSurveyItemValue(survey, "核对人"));
		ConvertUtil.writeValueNode(writer, "BZRQ", getSurveyItemValue(survey, "编制日期"));
		ConvertUtil.writeValueNode(writer, "FHRQ", getSurveyItemValue(survey, "复核日期"));
		ConvertUtil.writeValueNode(writer, "HDRQ", getSurveyItemValue(survey, "核对日期"));
		ConvertUtil.writeValueNode(writer, "ZBR", getSurveyItemValue(survey, "招标人"));
		ConvertUtil.writeValueNode(writer, "ZBFRDB", getSurveyItemValue(survey, "招标人法人"));
		ConvertUtil.writeValueNode(writer, "ZJDW", getSurveyItemValue(survey, "中介机构"));
		ConvertUtil.writeValueNode(writer, "ZJFRDB", getSurveyItemValue(survey, "中介机构法人"));
		ConvertUtil.writeValueNode(writer, "CBR", getSurveyItemValue(survey, "承包人"));
		ConvertUtil.writeValueNode(writer, "TBFRDB", getSurveyItemValue(survey, "投标人法人"));
		ConvertUtil.writeValueNode(writer, "MateCodeType", getSurveyItemValue(survey, "材料库"));
		
		// POLICY is written only for 17 quotas with a scheme set that is not the personal scheme.
		if (project.is17CostQuota()) {
			String policyScheme = project.getProjectParam().getStringParam("POLICY_SCHEME");
			if (policyScheme != null) {
				if (!PolicySchemeManage.PERSONAL_SCHEME.equals(policyScheme)) {
					ConvertUtil.writeValueNode(writer, "POLICY", policyScheme);
				}
			}
		}
		
		writer.endNode();
	}
	
	/**
	 * Survey item text with an empty or null value replaced by "0", so AREA is never blank.
	 */
	private String getAreaValue(Survey survey, String itemName) {
		String value = ConvertUtil.getSurveyItemValue(survey, itemName);
		return StringUtil.isStringEmptyOrNull(value) ? "0" : value;
	}
	
	private String getSurveyItemValue(Survey survey, String itemName) {
		return ConvertUtil.getSurveyItemValue(survey, itemName);
	}
	
	@SuppressWarnings("unused")
	private String getResultValue(CostItem item, String flag) {
		return FormatUtil.roundDecimal(ValueSetUtil.getValue(flag, item.getResultValueSet()), 6);
	}
	
	/**
	 * For 16 and 17 quotas, equipment materials from the equip-mate collection are written first.
	 * Material-list entries found in that collection are then skipped so they appear only once. 17
	 * quotas use the write17Material layout, all others the plain one.
	 */
	private void writeMaterials(HierarchicalStreamWriter writer, Project project) {
		writer.startNode("PRJMATERIALS");
		long id = project.getId();
		
		MaterialList ml = project.getMaterialList();
		boolean is16Or17Cost = project.is16Or17CostQuota();
		boolean is17Cost = project.is17CostQuota();
		// Local destination read from the project being written, not the field set at
		// construction.
		MateDest dest = MateDestUtil.getMateDestFrom(project);
		
		if (ml != null) {
			if (is16Or17Cost) {
				List<Material> mates = new ArrayList<>();
				ConvertUtil.getAllEquipMates(mates);
				
				for (Material material : mates) {
					if (is17Cost) {
						write17Material(writer, id, dest, material);
					} else {
						writeMaterial(writer, id, dest, material);
					}
				}
			}
			
			List<BaseItem> items = ml.getChildren();
			if (items != null) {
				for (BaseItem item : items) {
					Material m = (Material) item;
					if (is16Or17Cost && ConvertUtil.existEquipMates(m)) {
						continue;
					}
					
					if (is17Cost) {
						write17Material(writer, id, dest, m);
					} else {
						writeMaterial(writer, id, dest, m);
					}
				}
			}
		}
		writer.endNode();
	}
	
	/**
	 * Writes one ITEM per material using value nodes, skipping quantities at or below LIMIT. The
	 * quantity is the material's total for the project id.
	 */
	private void writeMaterial(HierarchicalStreamWriter writer, long id, MateDest dest, Material m) {
		double qty = m.getAllQty(id);
		if (qty > LIMIT) {
			writer.startNode("ITEM");
			ConvertUtil.writeValueNode(writer, "MATETYPE", m.getType());
			ConvertUtil.writeValueNode(writer, "MATERIALID", ConvertUtil.getExportCode(m, dest));
			ConvertUtil.writeValueNode(writer, "MATERIALNAME", m.getName());
			ConvertUtil.writeValueNode(writer, "UNIT", m.getCalcUnit());
			ConvertUtil.writeValueNode(writer, "SPEC", m.getMspec());
			ConvertUtil.writeValueNode(writer, "UNITPRICE", FormatUtil.roundDecimal(m.getMarketPrice(), 6));
			ConvertUtil.writeValueNode(writer, "QUANTITY", FormatUtil.roundDecimal(qty, 3));
			
			// SUMPRICE and MAINMATE are included only for TB_V1_1. SUMPRICE is quantity times
			// market price rounded to two places, e.g. 2.5 × 3.333 = 8.3325, which becomes 8.33.
			if (config != null && ConvertConfig.TB_TYPE.TB_V1_1.equals(config.getTbType())) {
				ConvertUtil.writeValueNode(writer, "SUMPRICE",
						FormatUtil.roundDecimal(FuncMath.roundFloatTo(qty * m.getMarketPrice(), 2), 2));
				ConvertUtil.writeValueNode(writer, "MAINMATE", m.isMainMate() ? "T" : "F");
			}
			ConvertUtil.writeValueNode(writer, "RCJTYPE", getRcjType(m));
			ConvertUtil.writeValueNode(writer, "INFOFILENAME", "");
			ConvertUtil.writeValueNode(writer, "INFOPRICENO", "");
			ConvertUtil.writeValueNode(writer, "MATEPRV", getProvider(m));
			writer.endNode();
		}
	}
	
	/**
	 * Layout for 17 quotas written with writeString. On reading, readMainMaterials sends an ITEM
	 * that carries attributes to read17Material. It adds YBH plus SH prices and totals based on
	 * the aT market price, and always writes SUMPRICE and MAINMATE.
	 */
	private void write17Material(HierarchicalStreamWriter writer, long id, MateDest dest, Material m) {
		double qty = m.getAllQty(id);
		if (qty > LIMIT) {
			writer.startNode("ITEM");
			ConvertUtil.writeString(writer, "MATETYPE", m.getType());
			ConvertUtil.writeString(writer, "MATERIALID", ConvertUtil.getExportCode(m, dest));
			// YBH carries the code and sub-code together; read17Material splits its last three
			// characters back off as the sub-code.
			ConvertUtil.writeString(writer, "YBH", MateCodeUtil.getXmlStyleCode(m.getMateCode(), m.getSubCode()));
			ConvertUtil.writeString(writer, "MATERIALNAME", m.getName());
			ConvertUtil.writeString(writer, "UNIT", m.getCalcUnit());
			ConvertUtil.writeString(writer, "SPEC", m.getMspec());
			ConvertUtil.writeString(writer, "UNITPRICE", FormatUtil.roundDecimal(m.getMarketPrice(), 6));
			ConvertUtil.writeString(writer, "SHUNITPRICE", FormatUtil.roundDecimal(m.getaTMarketPrice(), 6));
			ConvertUtil.writeString(writer, "QUANTITY", FormatUtil.roundDecimal(qty, 3));
			
			ConvertUtil.writeString(writer, "SUMPRICE",
					FormatUtil.roundDecimal(FuncMath.roundFloatTo(qty * m.getMarketPrice(), 2), 2));
			ConvertUtil.writeString(writer, "SHSUMPRICE",
					FormatUtil.roundDecimal(FuncMath.roundFloatTo(qty * m.getaTMarketPrice(), 2), 2));			
			
			ConvertUtil.writeString(writer, "MAINMATE", m.isMainMate() ? "T" : "F");
			
			ConvertUtil.writeString(writer, "RCJTYPE", getRcjType(m));
			ConvertUtil.writeString(writer, "INFOFILENAME", "");
			ConvertUtil.writeString(writer, "INFOPRICENO", "");
			ConvertUtil.writeString(writer, "MATEPRV", getProvider(m));
			writer.endNode();
		}
	}
	
	/**
	 * Maps the internal "SB" type to the exchange letter "S" and passes every other value,
	 * including null, through unchanged. The readers map "S" back to "SB".
	 */
	public String getRcjType(Material m) {
		String rcjType = m.getRCJType();
		if ("SB".equals(rcjType)) {
			return "S";
		}
		return rcjType;
	}
	
	/**
	 * Short provider name; readers resolve it back with
	 * MateProviderUtil.getMateProviderBySimpleName.
	 */
	private String getProvider(Material material) {
		return MateProviderUtil.getMateSimpleProviderName(material);
	}
	
	/**
	 * The BRANDMATERIALS node is always written; it is empty when the project has no brand table
	 * or the table has no entries.
	 */
	private void writeBrandMaterials(HierarchicalStreamWriter writer, Project project) {
		writer.startNode("BRANDMATERIALS");
		BrandTable brandTable = project.getBrandTable();
		if (brandTable != null && brandTable.size() > 0) {
			List<BrandDetail> childrens = brandTable.getChildItem();
			for (BrandDetail brand : childrens) {
				writer.startNode("ITEM");
				ConvertUtil.writeValueNode(writer, "MATERIALNAME", brand.getName());
				ConvertUtil.writeValueNode(writer, "UNIT", brand.getCalcUnit());
				ConvertUtil.writeValueNode(writer, "SPEC", brand.getMspec());
				ConvertUtil.writeValueNode(writer, "UNITPRICE", FormatUtil.roundDecimal(brand.getPrice(), 6));
				ConvertUtil.writeValueNode(writer, "BRAND", brand.getBrandName());
				ConvertUtil.writeValueNode(writer, "COMPANY", brand.getFactory());
				ConvertUtil.writeValueNode(writer, "BXBRAND", brand.getOptionalBrandName());
				ConvertUtil.writeValueNode(writer, "BXCOMPANY", brand.getOptionalFactory());
				ConvertUtil.writeValueNode(writer, "MEMO", brand.getRemark());
				writer.endNode();
			}
		}
		writer.endNode();
	}
	
	/**
	 * The survey variable mapper is initialised first because readSurvey looks node names up in
	 * it.
	 */
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		SurveyVarMapUtil.initSurveyVarMapper();
		
		if (importTBPrj != null) {
			// Imported materials keyed by code. A later material with the same code replaces the
			// earlier entry. applyDefQuotas uses this map once all sections are read.
			Map<String, Material> map = new HashMap<>();
			
			// The target project is stored in the context under "project" so nested converters can
			// reach it.
			context.put("project", importTBPrj);
			
			LockMementoUtil util = new LockMementoUtil(importTBPrj);
			
			// Lock state is opened for the import and restored in finally, so it is put back even
			// when reading throws.
			try {
				util.openLockStatus();
				
				// Dispatches each top-level child by name. Unknown nodes are stepped into and out
				// of without being read.
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					String nodeName = TbUtil.getCurrentNodeName(reader);
					if ("PRJSURVEY".equals(nodeName)) {
						readSurvey(reader, context, importTBPrj);
					} else if ("BIDDINGLIST".equals(nodeName)) {
						readSubProject(reader, context, importTBPrj);
					} else if ("PRJMATERIALS".equals(nodeName)) {
						readMainMaterials(reader, map);
						
						// Linking runs as soon as materials are read. It only reaches contents
						// that already exist, that is, those from a BIDDINGLIST placed earlier in
						// the document.
						if (!config.isPrintTB()) {
							linkMaterials();
						}
					} else if ("BRANDMATERIALS".equals(nodeName)) {
						readBrandMaterials(reader);
					}
					reader.moveUp();
				}
			} finally {
				util.restoreStatus();
			}
			
			// After reading, quotas with no quota definition get contents matched to imported
			// materials. Quotas with no QFLB get a condition set built and their cost table
			// assembled.
			if (!config.isPrintTB()) {
				List<Quota> quotas = importTBPrj.getChildrenByClass(Quota.class);
				for (Quota quota : quotas) {
					if (StringUtil.isStringEmptyOrNull(quota.getQuotaDef())) {
						applyDefQuotas(quota, map);
					}
					
					if (StringUtil.isStringEmptyOrNull(quota.getQFLB())) {
						CostQuota costQuota = QuotaContentGenerator.buildQuotaCondSet(quota, importTBPrj);
						CostTabAssembler.assemble(quota, costQuota, null);
					}
				}
			}
			
			if (config.isAuditImport()) {
				readAuditData();
			}
		}
		
		importTBPrj.setCalced(true);// 标志工程数据内容已经计算经
		
		return importTBPrj;
	}
	
	/**
	 * Points each content at the material-list entry with the same code and sub-code; contents
	 * with no match are left as they are.
	 */
	private void linkMaterials() {
		List<Content> contents = importTBPrj.getChildrenByClass(Content.class);
		MaterialList materialList = importTBPrj.getMaterialList();
		for (Content content : contents) {
			Material mate = materialList.searchMaterial(content.getCode(), content.getSubCode());
			if (mate != null) {
				content.linkMaterial(mate);
			}
		}
	}
	
	/**
	 * Matches by substring: a content is given a material when its code contains the map key, e.g.
	 * key "0101" matches content code "A0101001". When several keys match one content, the last
	 * one in the map's iteration order wins. Each match also adds the material to the project's
	 * material list. Every child is assumed to be a Content.
	 */
	private void applyDefQuotas(Quota quota, Map<String, Material> map) {
		List<BaseItem> items = quota.getChildren();
		if (CollectionUtil.isEmpty(items)) {
			return;
		}
		
		MaterialList materialList = importTBPrj.getMaterialList();
		
		for (String key : map.keySet()) {
			for (BaseItem item : items) {
				Content content = (Content) item;
				if (content.getCode().indexOf(key) >= 0) {
					Material material = map.get(key);
					content.setMaterial(material);
					materialList.addMate(material);
				}
			}
		}
	}
	
	/**
	 * Enters audit mode with automatic audit recalculation turned off. For each unit project, the
	 * first spec listing's imported SBF and YGSBF values are fixed as unchangeable in its
	 * FeeHolderAudit. Listings with another audit type or an empty value set are skipped.
	 */
	private void readAuditData() {
		util.setTbAuditData(importTBPrj, false);
		importTBPrj.setInAuditing(true);
		importTBPrj.getProjectParam().setBoolParam("AUTO_RECALC_AUDIT", false);
		List<UnitProject> unitPrjs = importTBPrj.getChildrenByClass(UnitProject.class);
		
		if (CollectionUtil.isEmpty(unitPrjs)) {
			return;
		}
		
		for (UnitProject unitPrj : unitPrjs) {
			SpecListing spec = util.getFirstSpecListing(unitPrj);
			IAudit audit = spec.getAudit();
			if (!(audit instanceof FeeHolderAudit)) {
				continue;
			}
			
			FeeHolderAudit spAudit = (FeeHolderAudit) audit;
			ValueSet valueSet = spec.getResultValueSet();
			if (valueSet.count() <= 0) {
				continue;
			}
			
			Double value = valueSet.getValue("SBF");
			if (value != null) {
				spAudit.setUnchangeableValue("SBF", value);
			}
			value = valueSet.getValue("YGSBF");
			if (value != null) {
				spAudit.setUnchangeableValue("YGSBF", value);
			}
			spAudit.setCalced(true);
		}
	}
	
	/**
	 * An ITEM with attributes is read in the 17 layout, one without attributes in the element
	 * layout. Other child nodes are ignored.
	 */
	private void readMainMaterials(HierarchicalStreamReader reader, Map<String, Material> map) {
		MaterialList materialList = importTBPrj.getMaterialList();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			if ("ITEM".equalsIgnoreCase(nodeName)) {
				if (reader.getAttributeCount() > 0) {
					read17Material(reader, materialList, map);
				} else {
					readMaterial(reader, materialList, map);
				}
			}
			reader.moveUp();
		}
	}
	
	private void readBrandMaterials(HierarchicalStreamReader reader) {
		BrandTable brandTable = importTBPrj.getBrandTable();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			if ("ITEM".equalsIgnoreCase(nodeName)) {
				readBrandMaterial(reader, brandTable);
			}
			reader.moveUp();
		}
	}
	
	/**
	 * Builds one brand row from its child nodes and adds it once all children are read. A
	 * non-numeric UNITPRICE makes Double.valueOf throw.
	 */
	private void readBrandMaterial(HierarchicalStreamReader reader, BrandTable brandTable) {
		BrandDetail detail = new BrandDetail();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = TbUtil.getCurrentNodeName(reader);
			String value = StringUtil.getStringWhetherNull(reader.getValue());
			if ("MATERIALNAME".equalsIgnoreCase(nodeName)) {
				detail.setName(value);
			} else if ("UNIT".equalsIgnoreCase(nodeName)) {
				detail.setCalcUnit(value);
			} else if ("SPEC".equalsIgnoreCase(nodeName)) {
				detail.setMspec(value);
			} else if ("UNITPRICE".equalsIgnoreCase(nodeName)) {
				detail.setPrice(Double.valueOf(value));
			} else if ("BRAND".equalsIgnoreCase(nodeName)) {
				detail.setBrandName(value);
			} else if ("COMPANY".equalsIgnoreCase(nodeName)) {
				detail.setFactory(value);
			} else if ("BXBRAND".equalsIgnoreCase(nodeName)) {
				detail.setOptionalBrandName(value);
			} else if ("BXCOMPANY".equalsIgnoreCase(nodeName)) {
				detail.setOptionalFactory(value);
			} else if ("MEMO".equalsIgnoreCase(nodeName)) {
				detail.setRemark(value);
			}
			reader.moveUp();
		}
		brandTable.add(detail);
	}
	
	private void readMaterial(HierarchicalStreamReader reader, MaterialList materialList,
			Map<String, Material> map) {
		Material material = new Material();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = TbUtil.getCurrentNodeName(reader);
			String value = StringUtil.getStringWhetherNull(reader.getValue());
			if ("MATETYPE".equalsIgnoreCase(nodeName)) {
				material.setType(value);
			} else if ("MATERIALID".equalsIgnoreCase(nodeName)) {
				String mateCode = material.getMateCode();
				if (StringUtil.isStringEmptyOrNull(mateCode)) {
					String code = value;
					String subCode = null;
					if (code != null && code.length() > 3) {
						subCode = code.substring(code.length() - 3);
						code = code.substring(0, code.length() - 3);
					}
					material.setCode(code);
					material.setSubCode(subCode);
					material.setMateCode(code);
				}
			} else if ("MATERIALNAME".equalsIgnoreCase(nodeName)) {
				material.setName(value);
			} else if ("UNIT".equalsIgnoreCase(nodeName)) {
				material.setCalcUnit(value);
			} else if ("SPEC".equalsIgnoreCase(nodeName)) {
				material.setMspec(value);
			} else if ("RCJTYPE".equalsIgnoreCase(nodeName)) {
				// Inverse of getRcjType, plus "CZ" mapped to "CS"; other values are stored as
				// read.
				if ("S".equalsIgnoreCase(value)) {
					value = "SB";
				} else if ("CZ".equalsIgnoreCase(value)) {
					value = "CS";
				}
				material.setRCJType(value);
			} else if ("UNITPRICE".equalsIgnoreCase(nodeName)) {
				// A price that is not a valid double is ignored, leaving the material's default
				// price.
				if (NumberUtil.isDouble(value)) {
					material.setMarketPrice(Double.valueOf(StringUtil.null2String0(value)));
				}
			} else if ("MATEPRV".equalsIgnoreCase(nodeName)) {
				IProjectParam projectParam = importTBPrj.getProjectParam();
				
				MateProvider provider = MateProviderUtil.getMateProviderBySimpleName(projectParam, value);
				material.setMateProv(provider);
			} else if ("MAINMATE".equalsIgnoreCase(nodeName)) {
				boolean isMain = StringUtil.sameStrIgnoreCase("T", value);
				material.setMainMate(isMain);
			} else if ("QUANTITY".equalsIgnoreCase(nodeName)) {
				// The quantity is stored as a direct quantity on the project's ID path; a
				// non-numeric value makes Double.valueOf throw.
				material.addDirectQty(importTBPrj.getIDPath(), Double.valueOf(value));
			}
			reader.moveUp();
		}
		// The sub-code parsed from MATERIALID is replaced by one generated by the material list
		// for this code. The material is then marked as a project material, added, and recorded in
		// the map by code.
		String subCode = materialList.genSubCode(material.getCode());
		material.setSubCode(subCode);
		material.setMateSrc(MateSource.ProjectMate);
		materialList.addMate(material);
		map.put(material.getCode(), material);
	}
	
	/**
	 * Reads the attribute layout field by field by name. The code comes from YBH, split the same
	 * way readMaterial splits MATERIALID, and SHUNITPRICE fills the aT market price.
	 */
	private void read17Material(HierarchicalStreamReader reader, MaterialList materialList,
			Map<String, Material> map) {
		Material material = new Material();
		
		String value = ConvertUtil.readString(reader, "MATETYPE");
		material.setType(value);
		
		value = ConvertUtil.readString(reader, "YBH");
		String code = value;
		String subCode = null;
		if (code != null && code.length() > 3) {
			subCode = code.substring(code.length() - 3);
			code = code.substring(0, code.length() - 3);
		}
		material.setCode(code);
		material.setSubCode(subCode);
		material.setMateCode(code);
		
		value = ConvertUtil.readString(reader, "MATERIALNAME");
		material.setName(value);
		
		value = ConvertUtil.readString(reader, "UNIT");
		material.setCalcUnit(value);
		
		value = ConvertUtil.readString(reader, "SPEC");
		material.setMspec(value);

		value = ConvertUtil.readString(reader, "RCJTYPE");
		if ("S".equalsIgnoreCase(value)) {
			value = "SB";
		} else if ("CZ".equalsIgnoreCase(value)) {
			value = "CS";
		}
		material.setRCJType(value);
			
		value = ConvertUtil.readString(reader, "UNITPRICE");
		if (NumberUtil.isDouble(value)) {
			material.setMarketPrice(Double.valueOf(value));
		}
		
		value = ConvertUtil.readString(reader, "SHUNITPRICE");
		if (NumberUtil.isDouble(value)) {
			material.setaTMarketPrice(Double.valueOf(value));
		}
		
		value = ConvertUtil.readString(reader, "MATEPRV");
		IProjectParam projectParam = importTBPrj.getProjectParam();
		
		MateProvider provider = MateProviderUtil.getMateProviderBySimpleName(projectParam, value);
		material.setMateProv(provider);
		
		value = ConvertUtil.readString(reader, "MAINMATE");
		boolean isMain = StringUtil.sameStrIgnoreCase("T", value);
		material.setMainMate(isMain);
		
		value = ConvertUtil.readString(reader, "QUANTITY");
		// A non-numeric quantity makes Double.valueOf throw, aborting the import.
		material.addDirectQty(importTBPrj.getIDPath(), Double.valueOf(value));
		
		subCode = materialList.genSubCode(material.getCode());
		material.setSubCode(subCode);
		material.setMateSrc(MateSource.ProjectMate);
		materialList.addMate(material);
		map.put(material.getCode(), material);
	}
	
	@SuppressWarnings("unused")
	private int setMaterialCode(Material material, int index, String value) {
		String mateCode = util.transformCode(value, true, false);
		Tuple<String, Integer> tuple = util.handleCode(dest, mateCode, index);
		
		material.setCode(tuple.left());
		material.setMateCode(mateCode);
		return tuple.right();
	}
	
	/**
	 * Each SGLENG child is converted to a SubProject with the project passed as parent; other
	 * children are skipped.
	 */
	private void readSubProject(HierarchicalStreamReader reader, UnmarshallingContext context,
			Project project) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("SGLENG".equals(nodeName)) {
				context.convertAnother(project, SubProject.class);
			}
			reader.moveUp();
		}
	}
	
	private void readSurvey(HierarchicalStreamReader reader, UnmarshallingContext context,
			Project project) {
		Survey survey = project.getSurvey();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = TbUtil.getCurrentNodeName(reader);
			String value = StringUtil.getStringWhetherNull(reader.getValue());
			
			// Nodes mapped to a survey property go straight into the survey, and this check runs
			// before the special cases below, so a mapped name never reaches them.
			String property = SurveyVarMapUtil.getMapValue(nodeName, "TB");
			
			if (!StringUtil.isStringEmptyOrNull(property)) {
				if (StringUtil.sameStr("JJLX", nodeName)) {
					value = value.indexOf("定额") >= 0 ? "定额计价" : "清单计价";
				}
				ConvertUtil.setSurveyItemValue(survey, property, value);
			} else if ("SOFTID".equalsIgnoreCase(nodeName)) {
				// GD_MATE_PROVIDER is reset to false and set to true only for the exact MOLEHY_GD
				// marker, mirroring writeSurvey.
				String softId = StringUtil.getStringWetherNull(reader.getValue()).trim();
				
				IProjectParam projectParam = project.getProjectParam();
				projectParam.setBoolParam("GD_MATE_PROVIDER", false);
				if ("MOLEHY_GD".equals(softId)) {
					projectParam.setBoolParam("GD_MATE_PROVIDER", true);
				}
			} else if ("BIDPRICE".equalsIgnoreCase(nodeName)) {
				project.getResultValueSet().setValue("ZJHZQY", Double.valueOf(value));
			} else if ("BIDPRICELBF".equals(nodeName)) {
				project.getResultValueSet().setValue("ALL", Double.valueOf(value));
				project.setTotal(Double.valueOf(value));
			} else if ("SHJGCLF".equals(nodeName)) {
				project.getResultValueSet().setValue("ATJGCL", Double.valueOf(value));
			}
			reader.moveUp();
		}
		SurveyUtil.synZJAndZJZXRInfo(survey);
	}
	
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		if (Project.class == type) {
			return true;
		}
		return false;
	}
	
}
