/*
 * Walks the identified rows of one sheet in order and builds a two-level tree. A title row opens a
 * SpecListingReader, a listing row adds a ListingReader to the open reader, and a quota row adds a
 * QuotaReader to the latest listing. Every value is read as trimmed text through XlsProc, by
 * header name.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.impl.FXBIdentify;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.ArrayList;
import java.util.List;

/** Turns the identified rows of an 11 analysis sheet into spec, listing and quota readers. */
public class FXBHelper {

	/**
	 * Returns the readers in sheet order. Rows whose identity type is not SPEC, LISTING or QUOTA
	 * are skipped, and a caption flag is set the same way on every reader.
	 */
	public static List<SpecListingReader> getFXB11Data(XlsContent content, boolean isCaptionType) {
		List<SpecListingReader> readers = new ArrayList<SpecListingReader>();
		// Any missing part gives an empty list rather than an exception, so FXBReader goes on and
		// imports nothing.
		if (content == null || content.getRows() == null || content.getHeaders() == null) {
			return readers;
		}
		// XlsProc maps the column headers, for example "编码" or "名称", to cells, so the sheet's
		// column order does not matter.
		XlsProc proc = new XlsProc(content.getHeaders());
		SpecListingReader current = null;
		ListingReader listing = null;
		for (XlsRow row : content.getRows()) {
			String type = row.getIdentityType();
			if (FXBIdentify.SPEC.equals(type)) {
				current = new SpecListingReader(proc.getTrimString(row, "名称"));
				current.setCaption(isCaptionType);
				readers.add(current);
				// Resetting the listing keeps quota rows that sit directly under a title row from
				// attaching to the previous title's last listing; such quotas are dropped.
				listing = null;
			} else if (FXBIdentify.LISTING.equals(type)) {
				// A listing row with no title row above it gets a default "分部分项工程" reader. This
				// happens once, because current then stays set. Example: LISTING L1, SPEC A,
				// LISTING L2 gives two readers, the default one holding L1 and A holding L2.
				if (current == null) {
					current = new SpecListingReader("分部分项工程");
					current.setCaption(isCaptionType);
					readers.add(current);
				}
				listing = new ListingReader();
				// Line breaks are removed from the listing code because readQty strips them the
				// same way, and applyQty matches the two sheets by this exact string.
				listing.setCode(proc.getTrimString(row, "编码").replaceAll("\n|\r", ""));
				listing.setName(proc.getTrimString(row, "名称"));
				listing.setFeature(proc.getTrimString(row, "项目特征"));
				listing.setUnit(proc.getTrimString(row, "单位"));
				listing.setQty(proc.getTrimString(row, "工程量"));
				listing.setPrice(proc.getTrimString(row, "综合单价"));
				current.getListings().add(listing);
			} else if (FXBIdentify.QUOTA.equals(type) && listing != null) {
				QuotaReader quota = new QuotaReader();
				quota.setCode(proc.getTrimString(row, "编码"));
				quota.setName(proc.getTrimString(row, "名称"));
				quota.setUnit(proc.getTrimString(row, "单位"));
				quota.setQty(proc.getTrimString(row, "工程量"));
				quota.setPrice(proc.getTrimString(row, "综合单价"));
				listing.getQuotas().add(quota);
			}
		}
		return readers;
	}
}
