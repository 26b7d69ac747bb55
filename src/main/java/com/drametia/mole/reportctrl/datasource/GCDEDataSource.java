/*
 * Feeds the quota-detail report with one flat list of rows for a Project. For each quota from
 * ReportHelpDataSource it emits the quota row, then its main-material rows, then its equipment
 * rows, then fixed labor, material and machine rows. Labor cost is summed from labor contents,
 * recursing through composite materials. Report parameters are built once per instance and cached
 * in result.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.reportctrl.model.GCDEDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GCDEDataSource implements IReportFillData {
	/**
	 * Cache for getParamaters: once set, later calls return it whatever object is passed.
	 */
	private Map<String, Object> result;
	private ReportHelpDataSource reportHelp;

	@Override
	public Collection<?> getDSCollection(Object object, ReportConfig reportConfig) {
		// A new helper is created on each call. createQuotaDetails depends on this field, so it
		// runs only after this line.
		reportHelp = new ReportHelpDataSource();
		if (object instanceof Project) {
			Project project = (Project) object;
			if (project == null) {
				return null;
			}
			List<BaseItem> listings = new ArrayList<>();
			listings.addAll(createQuotaDetails(project));
			return listings;
		}
		return null;
	}

	/* ***********************************明细项数据集合 ************************************** */

	/**
	 * 生成 工程造价定额明细数据集合
	 */
	private List<GCDEDataModel> createQuotaDetails(Project project) {
		List<GCDEDataModel> mdlList = new ArrayList<GCDEDataModel>();
		List<Quota> quotaList = reportHelp.getQuotasByPrj(project);
		if (CollectionUtil.isEmpty(quotaList)) {
			return mdlList;
		}
		for (Quota quota : quotaList) {
			GCDEDataModel rdm = new GCDEDataModel();
			// Only quota rows carry a row number, which is the quota's position in quotaList plus
			// one.
			rdm.setRowNum(quotaList.indexOf(quota) + 1);
			rdm.setQuotaCode(quota.getCode());
			rdm.setName(quota.getName());
			rdm.setUnit(quota.getCalcUnit());
			rdm.setQty(quota.getQty());
			rdm.setBasePrice(StringUtil.formatDecimalByDef(quota.getPrice()));
			mdlList.add(rdm);
			// 主材Content
			mdlList.addAll(createMainMateList(quota));
			// 人材机消耗量
			mdlList.addAll(createRCJCostList(quota));
		}
		return mdlList;
	}

	/**
	 * 创建主材信息(含设备)
	 */
	private List<GCDEDataModel> createMainMateList(Quota quota) {
		List<GCDEDataModel> mainMateList = new ArrayList<GCDEDataModel>();
		// Fetches main-material ("Z") and equipment ("SB") contents together. They are split by
		// type in the two loops below.
		List<Content> contentList = quota.getMataByRCJ("Z,SB");
		if (CollectionUtil.isEmpty(quota.getMataByRCJ("Z,SB"))) {
			return mainMateList;
		}
		// 主材
		for (Content content : contentList) {
			GCDEDataModel md = new GCDEDataModel();
			if (StringUtil.sameStr(content.getMaterial().getRCJType(), "Z")) {
				md.setQuotaCode("主材");
				md.setName(content.getName() + getSpec(content));
				md.setUnit(content.getMaterial().getCalcUnit());
				md.setQty(content.getCalcAllQty());
				md.setBasePrice("");
				mainMateList.add(md);
			}
		}
		// 设备
		for (Content content : contentList) {
			GCDEDataModel md = new GCDEDataModel();
			if (StringUtil.sameStr(content.getMaterial().getRCJType(), "SB")) {
				md.setQuotaCode("设备");
				md.setName(content.getName() + getSpec(content));
				md.setUnit(content.getMaterial().getCalcUnit());
				md.setQty(content.getCalcAllQty());
				md.setBasePrice("");
				mainMateList.add(md);
			}
		}

		return mainMateList;
	}

	private String getSpec(Content content) {
		Material mate = content.getMaterial();
		if (mate == null) {
			return "";
		}
		// A non-empty spec is appended to the name after one space.
		String mspec = mate.getMspec();
		if (StringUtil.isStringEmptyOrNull(mspec)) {
			return "";
		}
		return " " + mspec;
	}

	/**
	 * 创建人材机的消耗量信息
	 */
	private List<GCDEDataModel> createRCJCostList(Quota quota) {
		List<GCDEDataModel> rcjCostList = new ArrayList<GCDEDataModel>();
		// Exactly three rows follow each quota, in labor, material, machine order.
		String[] rcjs = { "R", "C", "J" };
		for (String rcj : rcjs) {
			GCDEDataModel rd = new GCDEDataModel();
			if (StringUtil.sameStr(rcj, "R")) {
				rd.setQuotaCode("人工");
				rd.setName("人工");
				rd.setUnit("工日");
				// Labor quantity comes from the quota's "GR" value. Its price is the summed total
				// of labor contents measured in 工日.
				rd.setQty(getValueByName(quota, ("GR")));
				rd.setBasePrice(StringUtil.formatDecimalByDef(getGRValue(quota)));
			} else if (StringUtil.sameStr(rcj, "C")) {
				rd.setQuotaCode("材料");
				rd.setName("材料");
				rd.setUnit("项");
				// Material and machine rows are single lump items, so quantity is 1 and the price
				// is the quota's CLFHJ or JXFHJ total.
				rd.setQty(1.0);
				rd.setBasePrice(StringUtil.formatDecimalByDef(getValueByName(quota, "CLFHJ")));
			} else {
				rd.setQuotaCode("机械");
				rd.setName("机械");
				rd.setUnit("项");
				rd.setQty(1.0);
				rd.setBasePrice(StringUtil.formatDecimalByDef(getValueByName(quota, "JXFHJ")));
			}
			rcjCostList.add(rd);
		}
		return rcjCostList;
	}

	public double getGRValue(Quota quota) {
		List<Content> contents = quota.getChildrenByClass(Content.class);
		double total = 0;
		total = sumGRValue(contents, total);
		return FuncMath.roundFloatTo(total, - 6);
	}

	/**
	 * Materials that have their own contents are descended into instead of counted. Only leaf
	 * contents whose material passes isRGMaterial add their totals.
	 */
	private double sumGRValue(List<Content> contents, double total) {
		if (CollectionUtil.isEmpty(contents)) {
			return total;
		}
		for (Content content : contents) {
			Material material = content.getMaterial();
			if (material.hasContent()) {
				List<Content> subContents = material.getChildrenByClass(Content.class);
				total = sumGRValue(subContents, total);
			} else {
				if (isRGMaterial(material)) {
					total += content.getTotal();
				}
			}
		}
		return total;
	}

	/**
	 * 判断当前材料是否为工日
	 */
	public boolean isRGMaterial(Material mate) {
		// Needs both the "R" type, compared without regard to case, and the exact unit 工日.
		if (mate != null && "R".equalsIgnoreCase(mate.getRCJType()) && "工日".equals(mate.getCalcUnit())) {
			return true;
		}
		return false;
	}

	private double getValueByName(Quota quota, String name) {
		// A missing value counts as 0.
		return quota.getValueByName(name) != null ? FuncMath.roundFloatTo(quota.getValueByName(name), - 6) : 0;
	}

	@Override
	public Map<String, Object> getParamaters(Object object) {
		if (object == null) {
			return null;
		}
		if (result == null) {
			result = new HashMap<String, Object>();
			if (object instanceof Project) {
				Project project = (Project) object;
				result.put("工程名称", project.getName());
				// The precision comes from the project parameters for the "Price" field, looked up
				// with a fresh Quota.
				result.put("定额精度", project.getProjectParam().getPrecision(new Quota(), "Price"));
			} else {
				return null;
			}
		} else {
			return result;
		}
		return result;

	}
}
