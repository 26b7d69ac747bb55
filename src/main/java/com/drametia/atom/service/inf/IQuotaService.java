/*
 * Reads a quota's detail, adjustments and chapters, and adds chapters, quotas, contents and
 * adjustments, all scoped by the library's spec.
 */
package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.adjust.model.AdjustDataModel;
import com.drametia.atom.transfer.adjust.model.QAdjustDataModel;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;

import java.util.List;

/** Queries and edits of a quota library (定额库); spec is the library's specialty code. */
public interface IQuotaService {

	QuotaDataModel queryQuotaDetail(String spec, String code);

	List<StdAdjustDataModel> getAdjust(String spec, String code);

	Chapter queryChapter(String spec, String chapterCode);

	void createChapter(String spec, String chapterCode, String chapterName, String workName);

	void createQuota(String spec, QuotaDataModel model);

	/**
	 * Lets a caller test for an existing content before createQuotaContent, which takes the same
	 * spec, quota code and model.
	 */
	boolean isQuotaContentContain(String spec, String quotaCode, ContentDataModel model);

	void createQuotaContent(String spec, String quotaCode, ContentDataModel model);

	void createAdjust(String spec, AdjustDataModel model);

	/**
	 * Separate from createAdjust: it takes a QAdjustDataModel instead of an AdjustDataModel.
	 */
	void createQAdjust(String spec, QAdjustDataModel model);
}
