/*
 * Matches an imported quota to the quota library through IQuotaService and copies the library's
 * data onto it. applyQuota cuts the code to its base, picks the library with getSpec, and queries
 * by code, retrying once without a leading letter. On a match it sets the code, work code and
 * library, and also the name and unit when asked or when they are empty. It then rebuilds the
 * contents and applies the stone type change. doQuotaConcreteAdjust is separate: it gives the
 * content materials a new concrete type and sends one update message if anything changed.
 */
package com.drametia.atom.shell.quota.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.StoneAdjustDealer;
import com.drametia.atom.cost.extend.builder.QuotaContentGenerator;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;

/**
 * Fills imported quotas from the quota library: finds the library (the quota's own, the one given,
 * or the one its code points to), takes the library quota's code, work code and, when asked, name
 * and unit, and its contents; also applies concrete type changes.
 */
public class QuotaAssistant {

	/**
	 * When true, and neither the quota nor specialQDBName gives a library, the library is guessed
	 * from the quota code.
	 */
	private boolean guessSpec;

	/**
	 * Library name chosen by the caller; it wins over guessing but not over a library already set
	 * on the quota.
	 */
	private String specialQDBName;

	public QuotaAssistant(boolean guessSpec, String specialQDBName) {
		this.guessSpec = guessSpec;
		this.specialQDBName = specialQDBName;
	}

	public boolean applyQuota(Project project, Quota quota, boolean changeProp) {
		String code = quota.getCode();
		if (code == null || code.trim().length() == 0) {
			return false;
		}
		code = code.trim();
		// Text from the first "换" on is dropped, so "A1-5换3" queries "A1-5"; index > 0 keeps a
		// code that starts with "换" whole.
		int index = code.indexOf("换");
		if (index > 0) {
			code = code.substring(0, index);
		}
		IQuotaService service = ServiceFactory.createService(IQuotaService.class);
		if (service == null) {
			return false;
		}
		String spec = getSpec(project, quota, code);
		QuotaDataModel model = service.queryQuotaDetail(spec, code);
		// Example: when "B1-5" is not found it is retried as "1-5"; a one-character code is never
		// retried.
		if (model == null && code.length() > 1 && Character.isLetter(code.charAt(0))) {
			model = service.queryQuotaDetail(spec, code.substring(1));
		}
		// A model with an empty number counts as no match, and the quota is left untouched.
		if (model == null || model.getNumber() == null || model.getNumber().length() == 0) {
			return false;
		}
		quota.setCode(model.getNumber());
		quota.setWorkCode(model.getWorkCode());
		// Stores the library the model reports, or else the one that was queried.
		quota.setQuotaDef(model.getSpec() == null ? spec : model.getSpec());
		// Without changeProp, an existing name or unit is kept and only empty ones are filled.
		if (changeProp || quota.getName() == null || quota.getName().length() == 0) {
			quota.setName(model.getName());
		}
		if (changeProp || quota.getCalcUnit() == null || quota.getCalcUnit().length() == 0) {
			quota.setCalcUnit(model.getUnit());
		}
		// Contents are rebuilt from the new code before the stone type change is applied to the
		// quota.
		QuotaContentGenerator.generateQuotaContent(quota, false);
		StoneAdjustDealer.getInstance().doQuotaStoneTypeChange(quota, true);
		return true;
	}

	public void doQuotaConcreteAdjust(Quota quota, String newCtype) {
		if (quota == null || newCtype == null || newCtype.length() == 0) {
			return;
		}
		boolean changed = false;
		for (BaseItem item : quota.getChildren()) {
			if (!(item instanceof Content)) {
				continue;
			}
			Material material = ((Content) item).getMaterial();
			// Materials with no type or an empty type are never given one, and those already of
			// the new type are skipped.
			if (material == null || material.getCType() == null || material.getCType().length() == 0
					|| newCtype.equals(material.getCType())) {
				continue;
			}
			material.setCType(newCtype);
			changed = true;
		}
		// One update message covers all changed materials, and none is sent when nothing changed.
		if (changed) {
			quota.calcNotify(quota, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	/**
	 * Picks the library in a fixed order: the quota's own library, then specialQDBName mapped to
	 * its database code (the name itself if no code is found), then a guess from the code when
	 * guessSpec is set, and finally the default library.
	 */
	private String getSpec(Project project, Quota quota, String code) {
		if (quota.getQuotaDef() != null && quota.getQuotaDef().length() > 0) {
			return quota.getQuotaDef();
		}
		if (specialQDBName != null && specialQDBName.length() > 0) {
			String dbCode = QuotaDefSingleton.getQuotaDBCode(specialQDBName);
			return dbCode == null ? specialQDBName : dbCode;
		}
		if (guessSpec) {
			// The second argument is the negation of is17CostQuota for the project; when the guess
			// returns null, the default library is used.
			AvailableQuotaSpecialty specialty = QuotaDefSingleton.guessSpec(code, !CostQuotaUtil.is17CostQuota(project));
			if (specialty != null) {
				return specialty.getShortName();
			}
		}
		return QuotaDefSingleton.getDefaultQuotaDefCodeInstance();
	}
}
