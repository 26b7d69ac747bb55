/*
 * Converts a cost Project to and from tender-file XML through XStream. Export writes PRJSURVEY,
 * PRJLIST, PRJMAINMAT and BRANDMATERIALS in that order and passes each child item to the context's
 * converters. Import does not build a new Project: it fills the one given to the constructor. It
 * lifts the edit locks, reads the survey, sub-projects and main materials in document order, then
 * relocks, sets the bidding or control-price state, rebuilds quota content and recalculates.
 * PRJSURVEY must come before PRJMAINMAT, because reading it can switch the material library in
 * dest that code lookup uses.
 */
package com.drametia.mole.zb.converter;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.BrandDetail;
import com.drametia.atom.cost.business.listing.BrandTable;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.util.CostTabAssembler;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.atom.cost.extend.Control.CostControlNBidUtil;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.policy.PolicySchemeManage;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ConvertUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 招标文件工程项目转换器，实现招标文件的导出和导入
 */
public class ZBProjectConverter implements Converter {
	private static final String ZBZY_TAG = "ZBZY";
	/**
	 * Minimum quantity for export: a material is written only when its total quantity is strictly
	 * above 0.0001.
	 */
	private static final double LIMIT = 0.0001d;
	private static final String ARCH_TYPE = "结构质式";
	/**
	 * Maps upper-cased survey node names to survey item names; readSurvey uses it for every node
	 * that needs no special handling.
	 */
	private static final Map<String, String> SURVEY_NODES_MAPPING = new HashMap<String, String>();
	private static final String FILE_NAME = "SystemData\\ImportEQD\\MaterialCode.ini";
	/**
	 * Source code to mapped code, loaded from FILE_NAME by loadFrom and read by
	 * getTransformerCode.
	 */
	private Map<String, String> codeMapping = new HashMap<String, String>(20480);
	
	// 福建材料库类型，在读取xml文件时使用福建材料库
	private Set<String> fjMateCodeTypes = CollectionUtil.createSet("省站人材机库", "福建省人材机库", "福建人材机库");

	static {
		// nodes and properties are parallel arrays of 19 entries each, paired by index, so an
		// entry added to one needs its partner at the same position in the other.
		String[] nodes = { "PRJID", "PRJNAME", "CONSTRUCTORNAME",
				"ARCHTYPE", "BUILDINGTYPE", "AREA", "BZR", "FHR", "HDR",
				"BZRQ", "FHRQ", "HDRQ", "ZBR", "ZBFRDB", "ZJDW",
				"ZJFRDB", "CBR", "TBFRDB", "SHJGCLF" };
		String[] properties = { "工程编号", "工程名称", "建设单位", "结构质式", "建筑类别",
				"总建筑面积", "编制人", "复核人", "核对人", "编制日期", "复核日期", "核对日期", "招标人",
				"招标人法人", "中介机构", "中介机构法人", "承包人", "投标人法人", "招标甲供材料费" };
		for (int i = 0; i < nodes.length; i++) {
			String node = nodes[i];
			String property = properties[i];
			SURVEY_NODES_MAPPING.put(node, property);
		}
	}

	// 招标文件材料代码库
	private MateDest dest = MateDest.defaultDest();
	/**
	 * Supplies isExportCtrlPrice and isExportJGMate, which decide the SHJGCLF source and whether
	 * JG materials are exported.
	 */
	private ConvertConfig config;
	/**
	 * Set by readSurvey for 2008-era or V3 files; transformCode then trims a suffix before
	 * matching.
	 */
	private boolean needCutSuff = false;
	/**
	 * Set when MateCodeType names a library in fjMateCodeTypes; transformCode then cuts the last
	 * three characters instead of an underscore suffix.
	 */
	private boolean isFJ = false;
	private Project project;// 导入的目标工程，在unmarshal中使用
	/**
	 * True when the root carries LISTRULE="2013", which marshal writes for 16 and 17 cost-quota
	 * projects.
	 */
	private boolean is13Listing = false;
	private boolean includeSubCode = false;
	private IMaterialService materialService;

	/**
	 * dest starts from the project's own material library; readSurvey may replace it during
	 * import.
	 */
	public ZBProjectConverter(Project project, ConvertConfig config) {
		this.project = project;
		this.config = config;
		this.materialService = ServiceFactory.createService(IMaterialService.class);
		this.dest = MateDestUtil.getMateDestFrom(project);
		initCodeMapping();
	}

	/**
	 * A missing mapping file is not an error: codeMapping just stays empty, and getTransformerCode
	 * then returns codes unchanged.
	 */
	private void initCodeMapping() {
		File file = new File(SystemPathInfo.getAreaWorkBenchPath(), FILE_NAME);
		if (!file.exists()) {
			return;
		}
		loadFrom(file.getPath());
	}

	/**
	 * Each line is split on "=", and the first comma-separated part of the right side is stored
	 * under the left side. For example, "A=B,C" maps A to B, while "A=" gives a single part and is
	 * skipped. Read errors are printed and whatever was loaded is kept. The same map instance is
	 * returned, and later loads overwrite duplicate keys.
	 */
	public Map<String, String> loadFrom(String path) {
		BufferedReader reader = null;
		String temp = "";
		try {
			reader = new BufferedReader(new FileReader(path));
			while ((temp = reader.readLine()) != null) {
				String[] split = temp.split("=");
				// 跳过没有“=”的行
				if (split.length < 2) {
					continue;
				}
				codeMapping.put(split[0], split[1].split(",")[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(reader);
		}

		return codeMapping;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		Project project = (Project) source;
		// 16 cost-quota projects get version 1.0. 17 projects get 2.1 when the executor has
		// XJJ2017_15, otherwise 2.0. Other projects get no LISTRULE or VER, so on import
		// is13Listing stays false.
		if (project.is16CostQuota()) {
			ConvertUtil.writeString(writer, "LISTRULE", "2013");
			ConvertUtil.writeString(writer, "VER", "1.0");
		} else if (project.is17CostQuota()){
			ConvertUtil.writeString(writer, "LISTRULE", "2013");
			if (project.getExecutor().hasXJJ2017_15()) {
				ConvertUtil.writeString(writer, "VER", "2.1");
			} else {
				ConvertUtil.writeString(writer, "VER", "2.0");
			}
		}
		
		// The global costItem points at the exported project while the sections are written, and
		// the previous value is put back afterwards.
		Object oldCostItem = PrintCons.costItem;
		PrintCons.costItem = project;
		
		writeSurvey(writer, project);
		writePrjList(writer, context, project);
		writeMainMaterials(writer, project);
		writeBrandMaterials(writer, project);
		
		PrintCons.costItem = oldCostItem;
	}

	private void writeBrandMaterials(HierarchicalStreamWriter writer, Project project) {
		
		// The BRANDMATERIALS node is written even when the brand table is null or empty, so the
		// element is always present.
		writer.startNode("BRANDMATERIALS");
		BrandTable brandTable = project.getBrandTable();
		if (brandTable != null && brandTable.size() > 0) {
			@SuppressWarnings("unchecked")
			List<BrandDetail> childrens = brandTable.getChildItem();
			for (BrandDetail brand : childrens) {
				writer.startNode("ITEM");
				
				ConvertUtil.writeValueNode(writer, "MATERIALNAME", brand.getName());
				ConvertUtil.writeValueNode(writer, "UNIT", brand.getCalcUnit());
				ConvertUtil.writeValueNode(writer, "SPEC", brand.getMspec());
				// The price is rounded to six decimals, while main materials go through
				// formatDecimalByDef.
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

	private void writeSurvey(HierarchicalStreamWriter writer, Project project) {
		writer.startNode("PRJSURVEY");
		Survey survey = project.getSurvey();

		// readSurvey turns this ID back into the GD_MATE_PROVIDER flag: MOLEHY_GD sets it to true
		// and MOLE leaves it false. isV3ZBFile treats both as the same file generation.
		String softID = "MOLE";
		IProjectParam projectParam = project.getProjectParam();
		boolean gdProvider = projectParam.getBoolParam("GD_MATE_PROVIDER");
		
		if(gdProvider) {
			softID = "MOLEHY_GD";
		}
		ConvertUtil.writeValueNode(writer, "SOFTID", softID);
		// 输出当前软件的版本
		ConvertUtil.writeValueNode(writer, "DISVER", ApplicationInfo.fetchAppVersoin().getSimpleVersion());
		ConvertUtil.writeValueNode(writer, "PRJID", "P");
		ConvertUtil.writeValueNode(writer, "PRJNAME", project.getName());
		ConvertUtil.writeValueNode(writer, "CONSTRUCTORID", getSurveyItemValue(survey, "建设单位法人代码"));
		ConvertUtil.writeValueNode(writer, "CONSTRUCTORNAME", getSurveyItemValue(survey, "建设单位"));
		ConvertUtil.writeMonfiles(writer, project);
		ConvertUtil.writeValueNode(writer, "ARCHTYPE", getSurveyItemValue(survey, "结构质式"));
		ConvertUtil.writeValueNode(writer, "BUILDINGTYPE", getSurveyItemValue(survey, "建筑类别"));
		ConvertUtil.writeValueNode(writer, "AREA", getAreaValue(survey, "总建筑面积"));
		ConvertUtil.writeValueNode(writer, "FLOORS", getSurveyItemValue(survey, "层数"));
		// Collapses the pricing mode to one of two values: "定额" when the survey value contains
		// that word, otherwise "清单". readSurvey applies the same test.
		ConvertUtil.writeValueNode(writer, "JJLX", getSurveyItemValue(survey, "计价方式").indexOf("定额") >= 0 ? "定额":"清单");
		ConvertUtil.writeValueNode(writer, "ZYLB", ConvertUtil.getFirstUnitProjectType(project));
		
		// SHJGCLF is written only for 17 projects. With XJJ2017_15, or when no control price is
		// exported, it is the ATJGCL result rounded with FuncMath.roundFloatTo(…, -2). Otherwise
		// it is the survey value, or "0" when that is missing.
		if (project.is17CostQuota()) {
			// 17清单下导出甲供材料费
			if (project.getExecutor().hasXJJ2017_15()) {
				double atjgf = FuncMath.roundFloatTo(ValueSetUtil.getValue("ATJGCL", project.getResultValueSet()), -2);
				ConvertUtil.writeValueNode(writer, "SHJGCLF", FormatUtil.roundDecimal(atjgf, 6));
			} else if (config.isExportCtrlPrice()) {
				String jgclf = getSurveyItemValue(survey, "招标甲供材料费");
				ConvertUtil.writeValueNode(writer, "SHJGCLF", jgclf == null ? "0" : jgclf);
			} else {
				double atjgf = FuncMath.roundFloatTo(ValueSetUtil.getValue("ATJGCL", project.getResultValueSet()), -2);
				ConvertUtil.writeValueNode(writer, "SHJGCLF", FormatUtil.roundDecimal(atjgf, 6));
			}
		} 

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
		// Library name written as MateCodeType; on import, a name in fjMateCodeTypes switches dest
		// to the FJ library.
		MateDest dest = MateDestUtil.getMateDestFrom(project);
		ConvertUtil.writeValueNode(writer, "MateCodeType", dest.getName());
		
		if (project.is17CostQuota()) {
			// 17清单下导出非个人的政策方案
			String policyScheme = project.getProjectParam().getStringParam("POLICY_SCHEME");
			// A personal policy scheme is never exported, and neither is a null one.
			if (policyScheme != null && !PolicySchemeManage.PERSONAL_SCHEME.equals(policyScheme)) {
				ConvertUtil.writeValueNode(writer, "POLICY", policyScheme);
			}
		}
		
		writer.endNode();
	}

	/**
	 * An empty or missing area becomes "0", unlike the other survey nodes, which take the survey
	 * value as it is.
	 */
	private String getAreaValue(Survey survey, String itemName) {
		String value = ConvertUtil.getSurveyItemValue(survey, itemName);
		return StringUtil.isStringEmptyOrNull(value) ? "0" : value;
	}

	@SuppressWarnings("unchecked")
	private void writePrjList(HierarchicalStreamWriter writer, MarshallingContext context, Project project) {
		writer.startNode("PRJLIST");
		if (project.subSize() > 0) {
			List<BaseItem> items = project.getChildren();
			for (BaseItem item : items) {
				// Each child of the project gets its own SGLENG wrapper, and the converter
				// registered for its type writes the contents; readSubProject reverses this.
				writer.startNode("SGLENG");
				context.convertAnother(item);
				writer.endNode();
			}
		}
		writer.endNode();
	}

	@SuppressWarnings("unchecked")
	private void writeMainMaterials(HierarchicalStreamWriter writer,
			Project project) {
		writer.startNode("PRJMAINMAT");
		long id = project.getId();
		MaterialList ml = project.getMaterialList();
		// Collects materials already taken from the equipment list so the material-list pass skips
		// them. A material added here is skipped later even if canExport or the quantity check
		// kept it out, which gives the same result because both passes use the same checks.
		Set<Material> alreadyWrite = new HashSet<Material>();
		MateDest dest = MateDestUtil.getMateDestFrom(project);
		boolean is17Cost = project.is17CostQuota();
		// 先按定额顺序输出设备表中的材料
		if (project.is16Or17CostQuota()) {
			List<Equipment> equipByOrder = project.getEquipmentList().getEquipsByQuotaOrders(project);
			if (!CollectionUtil.isEmpty(equipByOrder)) {
				for (Equipment equipment : equipByOrder) {
					if (equipment instanceof MateEquipment) {
						Material m = ((MateEquipment) equipment).getMaterial();
						alreadyWrite.add(m);
						if (is17Cost) {
							write17MateInfo(writer, id, dest, m);
						} else {
							writeMateInfo(writer, id, dest, m);
						}
					}
				}
			}
		}
		if (ml != null && ml.hasChildren()) {
			List<BaseItem> items = ml.getChildren();
			for (BaseItem item : items) {
				Material m = (Material) item;
				
				// 在之前的写入中已经处理过的，这里不做处理
				if (alreadyWrite.contains(m)) {
					continue;
				}
				
				if (is17Cost) {
					write17MateInfo(writer, id, dest, m);
				} else {
					writeMateInfo(writer, id, dest, m);
				}
			}
		}
		writer.endNode();
	}

	/**
	 * Pre-17 layout: fields are written with writeValueNode, with no YBH or SHPRICE. LOWESTPRICE
	 * and PRICE both carry the market price, and ZGJ is always "F".
	 */
	private void writeMateInfo(HierarchicalStreamWriter writer, long id,
			MateDest dest, Material m) {
		double qty = m.getAllQty(id);
		if (canExport(m) && qty > LIMIT) {
			writer.startNode("ITEM");
			ConvertUtil.writeValueNode(writer, "MATETYPE", m.getType());
			ConvertUtil.writeValueNode(writer, "MATERIALID", ConvertUtil.getExportCode(m, dest));
			ConvertUtil.writeValueNode(writer, "MATERIALNAME", m.getName());
			ConvertUtil.writeValueNode(writer, "UNIT", m.getCalcUnit());
			ConvertUtil.writeValueNode(writer, "SPEC", m.getMspec());
			ConvertUtil.writeValueNode(writer, "RCJTYPE", getRcjType(m));
			ConvertUtil.writeValueNode(writer, "LOWESTPRICE", StringUtil.formatDecimalByDef(m.getMarketPrice()));
			ConvertUtil.writeValueNode(writer, "QTY", StringUtil.formatDecimalByDef(qty));
			ConvertUtil.writeValueNode(writer, "PRICE", StringUtil.formatDecimalByDef(m.getMarketPrice()));
			ConvertUtil.writeValueNode(writer, "MAINMATE", m.isMainMate() ? "T" : "F");
			ConvertUtil.writeValueNode(writer, "ZGJ", "F");
			ConvertUtil.writeValueNode(writer, "MATEPRV", getProvider(m));
			writer.endNode();
		}
	}

	/**
	 * 17 layout: fields are written with writeString and add YBH (code plus subcode in XML style)
	 * and the after-tax SHPRICE. readMainMaterials sends ITEMs that carry attributes to
	 * read17Material, which reads these fields back.
	 */
	private void write17MateInfo(HierarchicalStreamWriter writer, long id,
			MateDest dest, Material m) {
		double qty = m.getAllQty(id);
		if (canExport(m) && qty > LIMIT) {
			writer.startNode("ITEM");
			ConvertUtil.writeString(writer, "MATETYPE", m.getType());
			ConvertUtil.writeString(writer, "MATERIALID", ConvertUtil.getExportCode(m, dest));
			ConvertUtil.writeString(writer, "YBH", MateCodeUtil.getXmlStyleCode(m.getMateCode(), m.getSubCode()));
			ConvertUtil.writeString(writer, "MATERIALNAME", m.getName());
			ConvertUtil.writeString(writer, "UNIT", m.getCalcUnit());
			ConvertUtil.writeString(writer, "SPEC", m.getMspec());
			ConvertUtil.writeString(writer, "RCJTYPE", getRcjType(m));
			ConvertUtil.writeString(writer, "LOWESTPRICE", StringUtil.formatDecimalByDef(m.getMarketPrice()));
			ConvertUtil.writeString(writer, "QTY", StringUtil.formatDecimalByDef(qty));
			ConvertUtil.writeString(writer, "PRICE", StringUtil.formatDecimalByDef(m.getMarketPrice()));
			ConvertUtil.writeString(writer, "SHPRICE", StringUtil.formatDecimalByDef(m.getaTMarketPrice()));
			ConvertUtil.writeString(writer, "MAINMATE", m.isMainMate() ? "T" : "F");
			ConvertUtil.writeString(writer, "ZGJ", "F");
			ConvertUtil.writeString(writer, "MATEPRV", getProvider(m));
			writer.endNode();
		}
	}

	/**
	 * Only "SB" is renamed, to "S"; every other RCJ type, null included, passes through. The
	 * import side turns "S" back into "SB".
	 */
	public String getRcjType(Material m) {
		String rcjType = m.getRCJType();
		if ("SB".equals(rcjType)) {
			return "S";
		}
		return rcjType;
	}

	/**
	 * Main materials are always eligible. JG materials are eligible only when the config exports
	 * them. Everything else is excluded, whatever its quantity.
	 */
	private boolean canExport(Material m) {
		if (m.isMainMate()) {
			return true;
		}
		if (m.isJg()) {
			return config.isExportJGMate();
		}
		return false;
	}

	/**
	 * Writes the provider's short name, which the import side resolves back with
	 * getMateProviderBySimpleName against the project parameters.
	 */
	private String getProvider(Material material) {
		// 输出厂商简称
		return MateProviderUtil.getMateSimpleProviderName(material);
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		if (project != null) {
			// 读取前先暂时解锁，读取后恢复数量锁
			setListingLock(false);
			setQuotaLock(false);
			boolean isListingQtyLock = project.isListingQtyLock();
			boolean isQuotaQtyLock = project.isQuotaQtyLock();
			project.setListingQtyLock(false);
			project.setQuotaQtyLock(false);
			String listRule = reader.getAttribute("LISTRULE");
			is13Listing = "2013".equals(listRule);

			// Shared through the context so nested converters, such as the SubProject one, can
			// reach the target project.
			context.put("project", project);
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName().toUpperCase();

				if ("PRJSURVEY".equals(nodeName)) {
					readSurvey(reader, context, project);
				} else if ("PRJLIST".equals(nodeName)) {
					readSubProject(reader, context, project);
				} else if ("PRJMAINMAT".equalsIgnoreCase(nodeName)) {
					readMainMaterials(reader, context);
				}

				reader.moveUp();
			}
			project.setListingQtyLock(isListingQtyLock);
			project.setQuotaQtyLock(isQuotaQtyLock);
		}
		
		// 17清单进入投标状态，否则进入控制价状态
		if (project.is17CostQuota()) {
			project.setInBiding(true);		 
		} else {
			project.setInControlling(true);
		}
		
		// 通过招标文件导入的标段，清单锁和定额锁都不能修改
		if (CostQuotaUtil.is17CostQuota(project) && project.isInModel()) {
			CostControlNBidUtil.changeFee(project, true);
			CostControlNBidUtil.changeListingNQuota(project, true);
		} else {
			setListingLock(true);
			setQuotaLock(true);
		}
		
		// 这里读了定额后，重新根据定额生成一遍定额内容，并重新计算
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if(!CollectionUtil.isEmpty(quotas)) {
			for(Quota quota : quotas) {
				// 已有取费类别的定额不处理
				if(!StringUtil.isStringEmptyOrNull(quota.getQFLB())) {
					continue;
				}
				CostQuota costQuota = QuotaContentGenerator.buildQuotaCondSet(quota, project);
				CostTabAssembler.assemble(quota, costQuota, null);

				// 向上、向下通知重新计算
				quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
				quota.calcNotify(quota, IMessage.MsgType.DOWNMSG_TYPE);
			}
		}
		
		project.calc();
		return project;
	}

	/**
	 * Applies one flag to the four quota locks: name, unit, quantity and order.
	 */
	private void setQuotaLock(boolean lock) {
		project.setQuotaNameLock(lock);
		project.setQuotaUnitLock(lock);
		project.setQuotaQtyLock(lock);
		project.setQuotaOrderLock(lock);
	}

	/**
	 * Applies one flag to the six listing locks: code, name, feature, quantity, unit and order.
	 */
	private void setListingLock(boolean lock) {
		project.setListingCodeLock(lock);
		project.setListingNameLock(lock);
		project.setListingFeatureLock(lock);
		project.setListingQtyLock(lock);
		project.setListingUnitLock(lock);
		project.setListingOrderLock(lock);
	}

	private void readMainMaterials(HierarchicalStreamReader reader, UnmarshallingContext context) {
		MaterialList materialList = project.getMaterialList();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			if ("ITEM".equalsIgnoreCase(nodeName)) {
				// Whether an ITEM has attributes decides its format: ITEMs with attributes are
				// read as the 17 layout, and ITEMs with child nodes go to readMaterial.
				if (reader.getAttributeCount() > 0) {
					read17Material(reader, context, materialList);
				} else {
					readMaterial(reader, context, materialList);
				}
			}
			reader.moveUp();
		}
	}

	/**
	 * Fields are read by name in a fixed sequence. The code comes from YBH, and MATERIALID is not
	 * read. Every material is tagged "zbMate" and added as a ProjectMate.
	 */
	private void read17Material(HierarchicalStreamReader reader, UnmarshallingContext context, MaterialList materialList) {
		Material material = new Material();	
		material.addMateFlag("zbMate");
		int index = 1;

		String value = ConvertUtil.readString(reader, "MATETYPE");
		material.setType(value);

		value = ConvertUtil.readString(reader, "YBH");
		// The returned index is not used, because only one code is read per ITEM.
		index = setMaterialCode(material, index, value);

		value = ConvertUtil.readString(reader, "MATERIALNAME");
		material.setName(value);

		value = ConvertUtil.readString(reader, "UNIT");
		material.setCalcUnit(value);

		value = ConvertUtil.readString(reader, "SPEC");
		material.setMspec(value);

		value = ConvertUtil.readString(reader, "RCJTYPE");
		// Reverses the export naming: "S" becomes "SB" and "CZ" becomes "CS". Other values are
		// stored as read.
		if ("S".equalsIgnoreCase(value)) {
			value = "SB";
		} else if ("CZ".equalsIgnoreCase(value)) {
			value = "CS";
		}
		material.setRCJType(value);

		value = ConvertUtil.readString(reader, "LOWESTPRICE");
		// A value that is not numeric leaves the price unset instead of failing the import.
		if (NumberUtil.isDouble(value)) {
			material.setFjCtrlPrice(Double.valueOf(value));
		}

		value = ConvertUtil.readString(reader, "PRICE");
		if (NumberUtil.isDouble(value)) {
			material.setMarketPrice(Double.valueOf(value));
		}

		// 读取税后市场价并计算增值税率
		value = ConvertUtil.readString(reader, "SHPRICE");
		// The VAT rate is calculated only when a numeric after-tax price is present; PRICE has
		// already been read by this point.
		if (NumberUtil.isDouble(value)) {
			material.setaTMarketPrice(Double.valueOf(value));
			material.calcZZSRate();
		}

		value = ConvertUtil.readString(reader, "MAINMATE");
		material.setMainMate("T".equalsIgnoreCase(value));

		value = ConvertUtil.readString(reader, "MATEPRV");
		IProjectParam projectParam = project.getProjectParam();
		MateProvider provider = MateProviderUtil.getMateProviderBySimpleName(projectParam, value);
		material.setMateProv(provider);

		// Every material ends up with a subcode. The file's subcode is kept unless the list
		// already holds that code and subcode, in which case, or when there is none, genSubCode
		// makes a new one for the code.
		if (!StringUtil.isStringEmptyOrNull(material.getSubCode())) {
			Material m = materialList.searchMaterial(material.getCode(), material.getSubCode());
			if (m != null) {
				material.setSubCode(materialList.genSubCode(material.getCode()));
			}
		} else {
			material.setSubCode(materialList.genSubCode(material.getCode()));
		}
		material.setMateSrc(MateSource.ProjectMate);
		materialList.addMate(material);
	}

	/**
	 * Reads the pre-17 layout by walking child nodes, so field order in the file does not matter.
	 * The code comes from MATERIALID, and the subcode rules match read17Material.
	 */
	private void readMaterial(HierarchicalStreamReader reader, UnmarshallingContext context, MaterialList materialList) {
		Material material = new Material();	
		material.addMateFlag("zbMate");
		int index = 1;
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			String value = reader.getValue();

			if ("MATETYPE".equalsIgnoreCase(nodeName)) {
				material.setType(value);
			} else if ("MATERIALID".equalsIgnoreCase(nodeName)) {
				// index starts at 1 for each ITEM, so a code without a library match gets counter
				// 0001 unless MATERIALID appears again in the same ITEM.
				index = setMaterialCode(material, index, value);
			} else if ("MATERIALNAME".equalsIgnoreCase(nodeName)) {
				material.setName(value);
			} else if ("UNIT".equalsIgnoreCase(nodeName)) {
				material.setCalcUnit(value);
			} else if ("SPEC".equalsIgnoreCase(nodeName)) {
				material.setMspec(value);
			} else if ("RCJTYPE".equalsIgnoreCase(nodeName)) {
				if ("S".equalsIgnoreCase(value)) {
					value = "SB";
				} else if ("CZ".equalsIgnoreCase(value)) {
					value = "CS";
				}
				material.setRCJType(value);
			} else if ("LOWESTPRICE".equalsIgnoreCase(nodeName)) {
				if (NumberUtil.isDouble(value)) {
					material.setFjCtrlPrice(Double.valueOf(value));
				}
			} else if ("PRICE".equalsIgnoreCase(nodeName)) {
				if (NumberUtil.isDouble(value)) {
					material.setMarketPrice(Double.valueOf(value));
				}
			} else if ("MAINMATE".equalsIgnoreCase(nodeName)) {
				material.setMainMate("T".equalsIgnoreCase(value));
			} else if ("MATEPRV".equalsIgnoreCase(nodeName)) {
				IProjectParam projectParam = project.getProjectParam();
				MateProvider provider = MateProviderUtil.getMateProviderBySimpleName(projectParam, value);
				material.setMateProv(provider);
			}
			reader.moveUp();
		}

		if (!StringUtil.isStringEmptyOrNull(material.getSubCode())) {
			Material m = materialList.searchMaterial(material.getCode(), material.getSubCode());
			if (m != null) {
				material.setSubCode(materialList.genSubCode(material.getCode()));
			}
		} else {
			material.setSubCode(materialList.genSubCode(material.getCode()));
		}
		material.setMateSrc(MateSource.ProjectMate);
		materialList.addMate(material);
	}

	/**
	 * The code is normalized by genMateCode. When it has more than three characters and the last
	 * three are numeric, those three become the subcode and the rest becomes the material code.
	 * For example, "0101001002" splits into "0101001" and "002", while "01010ABC" is kept whole
	 * with no subcode. The library lookup result becomes the material's code, while mateCode keeps
	 * the file's code.
	 */
	public int setMaterialCode(Material material, int index, String value) {
		String mateCode = null;
		String subCode = null;
		value = MateCodeUtil.genMateCode(value);
		mateCode = value;
		if (value.length() > 3) {
			subCode = value.substring(value.length() - 3);
		}

		if (!NumberUtil.isDouble(subCode)) {
			subCode = null;
		} else {
			// 末尾三位数字作为子编码
			mateCode = value.substring(0, value.length() - 3);
		}
		
		Tuple<String, Integer> tuple = handleCode(dest, mateCode, index);
		material.setCode(tuple.left());
		material.setMateCode(mateCode);
		if (subCode != null) {
			material.setSubCode(subCode);
		}
		return tuple.right();
	}

	private Tuple<String, Integer> handleCode(MateDest dest, String value, int index) {
		// The lookup uses the current dest, which readSurvey may have switched to the FJ library.
		List<MaterialDataModel> list = materialService.queryMaterialsByMateCode(value, dest);
		if (CollectionUtil.isEmpty(list)) {
			// With no match, a local code is built from ZBZY_TAG, the index left-filled with '0'
			// to four places, and the file code, and index moves on by one. For example, index 1
			// and "X1" give "ZBZY00011X1"… more exactly "ZBZY0001X1" and index 2. A match returns
			// the first result's number with the index unchanged.
			String count = StringUtil.fillLeftString(String.valueOf(index), '0', 4);
			return Tuple.of(new StringBuilder(ZBZY_TAG).append(count).append(value).toString(), index + 1);
		}
		return Tuple.of(list.get(0).getNumber(), index);
	}

	@SuppressWarnings("unused")
	private String transformCode(String value) {
		// The suffix is trimmed only for files flagged by readSurvey: FJ files lose their last
		// three characters, and other files lose everything from the last underscore.
		if (needCutSuff) {
			if (isFJ) {
				value = value.substring(0, value.length() - 3);
			} else if (value.indexOf("_") > -1) {
				value = value.substring(0, value.lastIndexOf("_"));
			}
		}
		// A trailing M or E, optionally followed by three digits, is removed from the returned
		// value. The length test also strips a trailing R or T with digits and a leading F, but
		// only on a copy. For example, "0101001001E001" becomes "0101001001", which is ten
		// characters long and so is looked up in codeMapping.
		value = value.toUpperCase().replaceAll("(M|E)(\\d{3})?$", "");
		String temp = value.toUpperCase().replaceAll("(R|T)(\\d{3})?$", "");
		temp = temp.toUpperCase().replaceAll("^F", "");
		if (temp.length() == 10) {
			return getTransformerCode(value);
		}
		return value;
	}

	/**
	 * When no mapping exists, or the mapping is empty, the code is returned unchanged.
	 */
	private String getTransformerCode(String code) {
		String transformCode = codeMapping.get(code);
		if (StringUtil.isStringEmptyOrNull(transformCode)) {
			return code;
		}
		return transformCode;
	}

	private void readSurvey(HierarchicalStreamReader reader, UnmarshallingContext context,
			Project project) {
		Survey survey = project.getSurvey();
		String softId = "";
		String disver = "";
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName().toUpperCase();
			// Node names are upper-cased before this lookup, so it matches the upper-case keys of
			// SURVEY_NODES_MAPPING in any input case.
			String property = SURVEY_NODES_MAPPING.get(nodeName);
			if (property != null) {
				ConvertUtil.setSurveyItemValue(survey, property, reader.getValue());
			} else if ("JJLX".equals(nodeName)) {
				String value = reader.getValue();
				if (StringUtil.isStringEmptyOrNull(value)) {
					// A missing mode counts as "清单". The survey item and the project's calc type
					// both get the value with "计价" appended, for example "定额计价".
					value = "清单";
				}
				value = value.indexOf("定额") >= 0 ? "定额" : "清单";
				ConvertUtil.setSurveyItemValue(survey, "计价方式", value + "计价");

				project.setCalcType(value + "计价");
			} else if ("ZYLB".equalsIgnoreCase(nodeName)) {
				context.put("ZYLB", StringUtil.getStringWetherNull(reader.getValue()).trim());
			} else if ("MateCodeType".equalsIgnoreCase(nodeName)) {
				String type = StringUtil.getStringWetherNull(reader.getValue());
				// A type not listed keeps the dest set in the constructor; only a listed one
				// switches to the FJ library.
				if (fjMateCodeTypes.contains(type)) {
					dest = new MateDest(MateDest.MateDB.FJMATERIAL.getKey());
					isFJ = true;
				}
			} else if ("SOFTID".equalsIgnoreCase(nodeName)) {
				softId = StringUtil.getStringWetherNull(reader.getValue()).trim();
			} else if ("DISVER".equalsIgnoreCase(nodeName)) {
				disver = StringUtil.getStringWetherNull(reader.getValue()).trim();
			}
			reader.moveUp();
		}

		// Runs after every survey node has been stored, so it sees the values just read from the
		// file.
		SurveyUtil.synZJAndZJZXRInfo(survey);
		// Decided only after the loop, because SOFTID and DISVER can arrive in any order.
		needCutSuff = is08ZBFile(softId, disver) || isV3ZBFile(softId);
		includeSubCode = is13Listing && isV3ZBFile(softId);
		
		IProjectParam projectParam = project.getProjectParam();
		// The flag is cleared first, so a project imported from a file that is not MOLEHY_GD does
		// not keep an earlier true value.
		projectParam.setBoolParam("GD_MATE_PROVIDER", false);
		
		if("MOLEHY_GD".equals(softId)) {
			projectParam.setBoolParam("GD_MATE_PROVIDER", true);
		}

		// The project is renamed only when the survey has a non-null name, for example one read
		// from PRJNAME.
		final String name = getSurveyItemValue(survey, "工程名称");
		if (name != null) {
			project.setName(name);
		}
	}

	/**
	 * True for exactly the two soft IDs that writeSurvey can produce.
	 */
	public boolean isV3ZBFile(String softId) {
		if ("MOLE".equals(softId) || "MOLEHY_GD".equals(softId)) {
			return true;
		}
		return false;
	}

	/**
	 * Needs soft ID EST2008 and a DISVER of at least two characters ending in F or X: "1.0F"
	 * matches, while "F" alone or "1.0f" does not.
	 */
	public boolean is08ZBFile(String softId, String disver) {
		if (Pattern.matches(".+(F|X)$", disver) && "EST2008".equals(softId)) {
			return true;
		}
		return false;
	}

	private void readSubProject(HierarchicalStreamReader reader,
			UnmarshallingContext context, Project project) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if ("SGLENG".equals(nodeName)) {
				// Each SGLENG is converted as a SubProject with the project as parent; the return
				// value is not stored here.
				context.convertAnother(project, SubProject.class);
			}
			reader.moveUp();
		}
	}

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		if (Project.class == type) {
			return true;
		}
		return false;
	}

	private String getSurveyItemValue(Survey survey, String itemName) {
		return ConvertUtil.getSurveyItemValue(survey, itemName);
	}
}
