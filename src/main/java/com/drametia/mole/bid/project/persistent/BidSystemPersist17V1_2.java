/*
 * Moves most import and export converters to the converter17V1_2 package and adds a signing step
 * after export. getXstream registers the main element converters through protected hooks, so a
 * subclass can swap any one of them without copying the whole method. After the inherited export
 * writes the file, handleXXMW reads it back, signs the RYJXXMX section and writes the signature
 * into the first XXMW attribute value. Import uses the same converter set because the inherited
 * importBidList calls getXstream; printing is inherited unchanged.
 */
package com.drametia.mole.bid.project.persistent;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.converter17.BidComponentQuotaConverter17;
import com.drametia.mole.bid.converter17.BidCondConverter17;
import com.drametia.mole.bid.converter17.BidContentConverter17;
import com.drametia.mole.bid.converter17.BidCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidFBJCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidMaterialConverter17;
import com.drametia.mole.bid.converter17V1_2.BidCaptionConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidGrpListingConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidListingConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidProjectConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidQuotaConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidStepCostConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidSubProjectConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidSurveyConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidUnitProjectConverter17V1_2;
import com.drametia.mole.trans.util.ConvertConfig;
import com.strongsoft.encrypt.EncryptTools;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class BidSystemPersist17V1_2 extends BidSystemPersist17V1_1 {

	@Override
	protected XStream getXstream(Project project, ConvertConfig convertConfig) {
		XStream xs = super.getBasicXstream(project, convertConfig);
		registProjectConvert(convertConfig, xs);
		// 调查
		registSurveyConvert(convertConfig, xs);
		// 子项
		registSubProjectConvert(convertConfig, xs);
		// 单位工程
		registUnitProjectConvert(convertConfig, xs);
		// Unit-cost projects go through the caption hook; other projects go through the
		// group-listing and step-cost hooks.
		if (project.isUnitCost()) {
			registCaptionConvert(convertConfig, xs);
		} else {
			registGrpListingConvert(convertConfig, xs);
			registStepCostConvert(convertConfig, xs);
		}
		// 分部分项
		registListingConvert(convertConfig, xs);

		// The quota converter has no hook and is always the converter17V1_2 one here.
		xs.registerConverter(new BidQuotaConverter17V1_2(convertConfig));

		xs.registerConverter(new BidContentConverter17(convertConfig));

		// 总表
		xs.registerConverter(new BidCostTabSumConverter17(convertConfig));
		xs.registerConverter(new BidFBJCostTabSumConverter17(convertConfig));

		// 主要及三材用量
		xs.registerConverter(new BidMaterialConverter17());

		// 组价构成
		xs.registerConverter(new BidComponentQuotaConverter17(convertConfig));

		xs.registerConverter(new BidCondConverter17());

		return xs;
	}

	protected void registGrpListingConvert(ConvertConfig convertConfig, XStream xs) {
		xs.registerConverter(new BidGrpListingConverter17V1_2(convertConfig));
	}

	protected void registSubProjectConvert(ConvertConfig convertConfig, XStream xs) {
		xs.registerConverter(new BidSubProjectConverter17V1_2(convertConfig));
	}

	protected void registStepCostConvert(ConvertConfig convertConfig, XStream xs) {
		xs.registerConverter(new BidStepCostConverter17V1_2(convertConfig));
	}

	protected void registCaptionConvert(ConvertConfig convertConfig, XStream xs) {
		xs.registerConverter(new BidCaptionConverter17V1_2(convertConfig));
	}

	protected void registSurveyConvert(ConvertConfig convertConfig, XStream xs) {
		xs.registerConverter(new BidSurveyConverter17V1_2(convertConfig));
	}

	protected void registUnitProjectConvert(ConvertConfig convertConfig, XStream xs) {
		xs.registerConverter(new BidUnitProjectConverter17V1_2(convertConfig));

	}

	protected void registListingConvert(ConvertConfig convertConfig, XStream xs) {
		xs.registerConverter(new BidListingConverter17V1_2(convertConfig));
	}

	/**
	 * Overrides the parent's hook, so project elements are read and written by the converter17V1_2
	 * converter; printing never calls this hook.
	 */
	@Override
	protected void registProjectConvert(ConvertConfig convertConfig, XStream xs) {
		xs.registerConverter(new BidProjectConverter17V1_2(convertConfig));
	}

	@Override
	public void exportBidList(Project project, String outputFileName, ConvertConfig convertConfig) throws IOException {
		XStream xs = getXstream(project, convertConfig);
		exportBidList(project, xs, convertConfig, outputFileName);
		// Must run after the file is fully written, because it reads the written file back.
		handleXXMW(outputFileName);
	}

	private void handleXXMW(String outputFileName) throws IOException {
		InputStreamReader r = new InputStreamReader(new FileInputStream(outputFileName), "UTF-8");
		int i = 0;
		char[] buf = new char[1024];
		StringBuilder sb = new StringBuilder();
		// Reads 1024-character chunks until the text so far contains the closing RYJXX tag at an
		// index above zero, or the file ends. The buffer may run to the end of the chunk holding
		// the tag; for example, a tag ending inside the third chunk leaves up to 3072 characters
		// buffered.
		while ((i = r.read(buf)) > 0) {
			sb.append(new String(buf, 0, i));
			if (sb.indexOf("</RYJXX>") > 0) {
				break;
			}
		}
		r.close();
		// An empty file leaves nothing to sign.
		if (sb.length() == 0) {
			return;
		}

		int beginIdx = sb.indexOf("<RYJXXMX");
		int endIdx = sb.indexOf("</RYJXX>");
		// Without both markers, the file stays as written.
		if (beginIdx >= 0 && endIdx >= 0) {
			// The signed text runs from the start of the first RYJXXMX element up to, but not
			// including, the closing RYJXX tag.
			String ryjxxmx = sb.substring(beginIdx, endIdx);
			String xxmw = EncryptTools.getInstance().LogToSign(ryjxxmx, "YOUR_SIGN_KEY");

			int idx = sb.indexOf("XXMW=\"");
			if (idx > 0) {
				// Overwrites exactly xxmw.length() characters right after the opening quote of the
				// first XXMW attribute in the buffer, so the buffer keeps its length.
				sb.replace(idx + "XXMW=\"".length(), idx + "XXMW=\"".length() + xxmw.length(), xxmw);

				// Only the buffered prefix is written back, from offset zero in UTF-8; rw mode
				// does not truncate, so the rest of the file after it stays as written.
				RandomAccessFile raf = new RandomAccessFile(new File(outputFileName), "rw");
				raf.seek(0);
				raf.write(sb.toString().getBytes("UTF-8"));
				raf.close();
			}
		}
	}
}
