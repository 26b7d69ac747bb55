/*
 * Adds Content children to a quota from the content service. Each content is linked to a Material
 * taken from the project's material list, or else fetched from the material service and then added
 * to that list. It also gives a quota a clone of its cost quota's default Quota condition set.
 * Services come from ServiceFactory, and a missing service makes generation stop or skip rows
 * rather than fail.
 */
package com.drametia.atom.cost.extend.builder;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CostQuota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;

import java.util.List;

/** Fills a quota from the quota library: its contents (人材机含量) and its conditions. */
public class QuotaContentGenerator {

	/**
	 * The project is the quota's root; null when the quota is not in a project tree.
	 */
	private static Project getProject(Quota quota) {
		IBaseItem root = quota.getRoot();
		return root instanceof Project ? (Project) root : null;
	}

	public static void generateQuotaContent(Quota quota, boolean supplementary) {
		// Supplementary quotas and quotas that already have contents are left alone, so a second
		// call never duplicates contents.
		if (quota == null || supplementary || !quota.getChildrenByClass(Content.class).isEmpty()) {
			return;
		}
		IContentService contentService = ServiceFactory.createService(IContentService.class);
		if (contentService == null) {
			return;
		}
		List<ContentDataModel> models = contentService.queryContents(quota.getQuotaDef(), quota.getCode());
		if (models == null || models.isEmpty()) {
			return;
		}
		Project project = getProject(quota);
		// Without a project there is no material list to reuse or extend, and the default MateDest
		// is used for service queries.
		MaterialList materialList = project == null ? null : project.getMaterialList();
		MateDest dest = project == null ? MateDest.defaultDest() : MateDestUtil.getMateDestFrom(project);
		IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
		for (ContentDataModel model : models) {
			// Rows whose material can't be found are dropped, so the quota may get fewer contents
			// than the service returned.
			Material material = findMaterial(materialList, materialService, model.getMaterialCode(), dest);
			if (material == null) {
				continue;
			}
			// A null quantity becomes 0; the base and current quantity start out equal.
			double qty = model.getQty() == null ? 0 : model.getQty().doubleValue();
			Content content = new Content();
			content.linkMaterial(material);
			content.setBaseQty(qty);
			content.setQty(qty);
			content.setCalcPercent(model.isCalcPercent());
			quota.add(content);
		}
	}

	/**
	 * Looks in the project's list by code first, and only on a miss asks the service, taking the
	 * first result. That result is added to the list, so later rows with the same code reuse the
	 * same Material. A null code or a missing service with no list hit gives null.
	 */
	private static Material findMaterial(MaterialList materialList, IMaterialService materialService, String code,
			MateDest dest) {
		if (code == null) {
			return null;
		}
		if (materialList != null) {
			Material material = materialList.getMaterial(code, null, null);
			if (material != null) {
				return material;
			}
		}
		if (materialService == null) {
			return null;
		}
		List<MaterialDataModel> models = materialService.queryMaterialsByCode(code, dest);
		if (models == null || models.isEmpty()) {
			return null;
		}
		Material material = toMaterial(models.get(0));
		if (materialList != null) {
			materialList.addMate(material);
		}
		return material;
	}

	/**
	 * The library's single price is used as the base, standard and market price.
	 */
	private static Material toMaterial(MaterialDataModel model) {
		Material material = new Material();
		material.setCode(model.getNumber());
		material.setMateCode(model.getMateNumber());
		material.setName(model.getName());
		material.setMspec(model.getSpec());
		material.setCalcUnit(model.getUnit());
		material.setRCJType(model.getRCJType());
		material.setType(model.getType());
		material.setCType(model.getCtype());
		material.setBasePrice(model.getPrice());
		material.setStandardPrice(model.getPrice());
		material.setMarketPrice(model.getPrice());
		return material;
	}

	/**
	 * Returns the project's cost quota, or null when there is none. The quota's condition set is
	 * replaced only when the cost quota has a default Quota set, and a failed clone is rethrown as
	 * IllegalStateException.
	 */
	public static CostQuota buildQuotaCondSet(Quota quota, Project project) {
		if (project == null || project.getCostQuota() == null) {
			return null;
		}
		CostQuota costQuota = project.getCostQuota();
		CondSet defCondSet = costQuota.getDefCondSet(Quota.class.getSimpleName());
		if (defCondSet != null) {
			try {
				quota.setCondSet(defCondSet.clone());
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
		return costQuota;
	}
}
