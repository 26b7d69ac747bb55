/*
 * Builds cost items from parsed analysis readers. importData walks each reader, picks or creates
 * its container, adds a listing per listing reader and a quota per quota reader, and at the end
 * hands all new quotas to QuotaAssistant when the context asks for it. The FXBContext options
 * decide whether specs or captions are created, whether same-named specs are merged, how blank
 * quota quantities are filled and how quota codes are cleaned. The two counters report how many
 * listings and quotas were added.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.shell.excel.deal.ImportTarget;
import com.drametia.atom.shell.excel.deal.QuotaDealer;
import com.drametia.atom.shell.quota.util.QuotaAssistant;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the readers of an analysis sheet into a cost item: each reader with listings becomes a
 * caption (or, under a unit project, a spec listing) followed by its listings and their quotas.
 */
public class DealSpeclisting {

	private List<SpecListingReader> readers;

	private FXBContext config;

	/**
	 * Both counters grow with each importData call and are never reset.
	 */
	private int listingSize;

	private int quotaSize;

	public DealSpeclisting(List<SpecListingReader> readers, FXBContext config) {
		this.readers = readers;
		this.config = config;
	}

	public void importData() {
		CostItem costItem = config.getCostItem();
		if (costItem == null || readers == null) {
			return;
		}
		List<Quota> quotas = new ArrayList<Quota>();
		for (SpecListingReader reader : readers) {
			// Readers without listings add nothing, not even a caption.
			if (reader.getListings().isEmpty()) {
				continue;
			}
			CostItem container = getContainer(costItem, reader);
			for (ListingReader listingReader : reader.getListings()) {
				Listing listing = createListing(listingReader);
				container.add(listing);
				listing.setQtyExpr(emptyToZero(listingReader.getQty()));
				listingSize++;
				for (QuotaReader quotaReader : listingReader.getQuotas()) {
					Quota quota = new Quota();
					quota.setCode(stripEscape(quotaReader.getCode()));
					quota.setName(quotaReader.getName());
					quota.setCalcUnit(quotaReader.getUnit());
					listing.add(quota);
					String qty = quotaReader.getQty();
					// A blank quota quantity copies the listing's quantity when isCiteListingQty
					// is on; otherwise it goes through toNaturalQty with the quota's unit, which
					// is why the unit is set first. A blank quantity becomes 0.
					if ((qty == null || qty.length() == 0) && config.isCiteListingQty()) {
						quota.setQty(emptyToZero(listingReader.getQty()));
					} else {
						quota.setQty(QuotaDealer.toNaturalQty(emptyToZero(qty), quota.getCalcUnit()));
					}
					quotas.add(quota);
					quotaSize++;
				}
			}
		}
		applyQuotas(quotas);
	}

	private CostItem getContainer(CostItem costItem, SpecListingReader reader) {
		if (costItem instanceof UnitProject) {
			UnitProject unit = (UnitProject) costItem;
			if (!reader.isCaption() && config.isImportSpec()) {
				SpecListing spec = null;
				// With auto combine, the last existing spec whose name equals the reader's is
				// reused; otherwise a new spec is appended.
				if (config.isAutoCombineSpec()) {
					for (SpecListing exist : unit.getChildrenByClass(SpecListing.class)) {
						if (exist.getName() != null && exist.getName().equals(reader.getName())) {
							spec = exist;
						}
					}
				}
				if (spec == null) {
					spec = new DocumentDirector().addSpecListingWithNoCaption(unit, reader.getName(), -1);
				}
				return ImportTarget.groupOf(spec, GrpListing.class);
			}
			// Caption readers, or any reader when specs are not imported, go into the listing
			// group of the unit's last spec, under a new caption when one applies.
			costItem = ImportTarget.groupOf(ImportTarget.lastSpec(unit), GrpListing.class);
		}
		if (config.isImportSpec() && reader.getName() != null && reader.getName().length() > 0) {
			Caption caption = new Caption();
			caption.setName(reader.getName());
			caption.setLevel(1);
			costItem.add(caption);
		}
		return costItem;
	}

	private Listing createListing(ListingReader reader) {
		Listing listing = new Listing();
		listing.setDispCode(reader.getCode());
		listing.setName(reader.getName());
		List<String> features = new ArrayList<String>();
		if (reader.getFeature() != null) {
			// Feature text is split into lines, each trimmed, with blank lines dropped: a\r\n\r\n
			// b gives a and b.
			for (String line : reader.getFeature().split("\r?\n")) {
				if (line.trim().length() > 0) {
					features.add(line.trim());
				}
			}
		}
		if (!features.isEmpty()) {
			listing.setFeatures(features);
		}
		listing.setCalcUnit(reader.getUnit());
		listing.setSysUnit(reader.getUnit());
		return listing;
	}

	private void applyQuotas(List<Quota> quotas) {
		if (!config.isApplyQuota() || quotas.isEmpty()) {
			return;
		}
		// The first quota's root stands for all of them; if it is not a Project, nothing is
		// applied.
		IBaseItem root = quotas.get(0).getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		QuotaAssistant assistant = new QuotaAssistant(true, config.getSpecialSpec());
		for (Quota quota : quotas) {
			assistant.applyQuota((Project) root, quota, config.isChangeQuotaProp());
		}
	}

	private String stripEscape(String code) {
		if (code == null || config.getEscapeStr() == null) {
			return code;
		}
		String result = code.replaceAll("\\s", "");
		for (String mark : config.getEscapeStr().split(",")) {
			mark = mark.trim();
			// For example, with escape string 换,H the code A1-1 换 becomes A1-1换 and then A1-1.
			// Each mark is tried once, in order, and a code no longer than the mark is kept.
			if (mark.length() > 0 && result.length() > mark.length() && result.endsWith(mark)) {
				result = result.substring(0, result.length() - mark.length());
			}
		}
		return result;
	}

	private static String emptyToZero(String text) {
		return text == null || text.trim().length() == 0 ? "0" : text.trim();
	}

	public int getListingSize() {
		return listingSize;
	}

	public int getQuotaSize() {
		return quotaSize;
	}
}
