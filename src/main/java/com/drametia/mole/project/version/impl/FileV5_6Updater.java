/*
 * Brings a project up to file version 5.6 in two steps: it deletes two named entries from the
 * project survey, then reprices every material in the material list and recalculates the list's
 * market prices. updateMate chooses per material between carrying the tax rate implied by the
 * stored prices over to the market price and syncing both prices straight from the market price. A
 * null project, survey or material list makes the matching step do nothing.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Iterator;
import java.util.List;

public class FileV5_6Updater extends AbstractUpdater {
	private static final String VERSION = "5.6";

	public FileV5_6Updater() {
		super(VERSION);
	}

	@Override
	public void updateProject(Project project, boolean withProcess) {
		if (project == null)
			return;

		// The survey cleanup and the material update touch different parts of the project, so
		// neither step reads the other's result.
		removeExtSurveyItem(project);
		updateMaterialList(project);

	}

	/**
	 * 更新材料表中各材料的市场价，并重算市场价
	 * 
	 * @param project
	 */
	private void updateMaterialList(Project project) {
		MaterialList materialList = project.getMaterialList();
		if (materialList == null)
			return;

		List<Material> materials = materialList.getChildrenByClass(Material.class);
		if (CollectionUtil.isEmpty(materials))
			return;

		for (Material material : materials) {
			// is16CostQuota depends only on the project, so every material in one run takes the
			// same branch of updateMate.
			updateMate(CostQuotaUtil.is16CostQuota(project), material);
		}
		// Runs once after all materials have been repriced, so the recalculation sees every
		// updated price.
		materialList.recalcMarketPrice();
	}

	/**
	 * 更新材料
	 * 
	 * @param isZZSFee
	 *            是否为16版定额
	 * @param material
	 */
	private void updateMate(boolean isZZSFee, Material material) {
		String monCode = material.getMonCode();
		if (monCode != null && !"POLICY".equals(monCode)) {
			// A material with a currency code other than POLICY is changed only under the 16
			// quota; otherwise it keeps its prices.
			if (isZZSFee) {
				// 由含税价与不含税价推算税率（取整百分比），再按市场价重算含税价
				double afterTaxPrice = material.getAfterTaxPrice();
				double befTaxPrice = material.getBeforeTaxPrice();

				// When the pre-tax price is zero or already equals the market price, the stored
				// after-tax price is kept as it is.
				if (!NumberUtil.doubleIsZero(befTaxPrice) && !NumberUtil.sameDouble(befTaxPrice, material.getMarketPrice())) {
					// 不含税价不为0，且与市场价不一致
					double zzsRate = FuncMath.roundFloatTo((afterTaxPrice / befTaxPrice - 1) * 100, 0);
					// Example: after-tax 113 and pre-tax 100 give a rate of 13, so a market price
					// of 200 yields an after-tax price of 226 before rounding.
					afterTaxPrice = FuncMath.roundFloatTo(material.getMarketPrice() * (1 + zzsRate / 100), -5);
				}

				// The market price becomes the pre-tax price, and an after-tax price of zero falls
				// back to the market price for both.
				material.updateMarketPrice_BT_AT(material.getMarketPrice(), NumberUtil.doubleIsZero(afterTaxPrice) ? material.getMarketPrice() : afterTaxPrice);
			}
		} else {
			// 无币种编码或政策性材料，按市场价同步含税与不含税价
			material.synDefBATMarketPrice(material.getMarketPrice());
		}
	}

	/**
	 * 删除概况中综合价信息价、机械台班信息价条目
	 * 
	 * @param project
	 */
	private void removeExtSurveyItem(Project project) {
		Survey srcSurvey = project.getSurvey();
		if (srcSurvey == null || CollectionUtil.isEmpty(srcSurvey.getSurveyItems())) {
			return;
		}

		Iterator<SurveyItem> iterator = srcSurvey.getSurveyItems().iterator();

		while (iterator.hasNext()) {
			SurveyItem next = iterator.next();
			if (StringUtil.sameStr("综合价信息价", next.getName()) || StringUtil.sameStr("机械台班信息价", next.getName())) {
				// Removing through the iterator keeps the traversal valid while entries are
				// deleted from the survey item list.
				iterator.remove();
			}
		}

	}

}
