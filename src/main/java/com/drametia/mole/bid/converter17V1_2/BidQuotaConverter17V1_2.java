/*
 * Turns a quota code from a bid file into a specialty name plus the remaining code, trying three
 * rules in turn: an 8-digit guess, a 2002/GJ07 prefix, and 7-character specialty prefixes.
 */
package com.drametia.mole.bid.converter17V1_2;

import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.mole.bid.converter17.BidQuotaConverter17;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;

public class BidQuotaConverter17V1_2 extends BidQuotaConverter17 {

	public BidQuotaConverter17V1_2() {
		super();
	}

	public BidQuotaConverter17V1_2(ConvertConfig config) {
		super(config);
	}

	@Override
	protected String[] getFilterCode(String code) {
		// Index 0 holds the specialty, or null when no rule matches, and index 1 holds the code
		// after any prefix is removed. For example, "200201-5" is not all digits, so the first
		// rule is skipped and the result is ["XS02","01-5"].
		String[] codelist = new String[2];
		if (code.length() == 8) { // 8位纯数字编码按编码推测专业
			String quotaCode = code.substring(0, 8);
			if (quotaCode.matches("\\d{8}")) {
				String spec = QuotaDefSingleton.guessSpecByCode(quotaCode, !BidProjectHelper
						.bidprojectCtrl.getProject().is17CostQuota());
				if (!StringUtil.isStringEmptyOrNull(spec)) {
					codelist[0] = spec;
				}
			}
		}
		// 以2002或GJ07开头的编码，去掉前缀并设置对应专业
		if (code.matches("^(2002|GJ07)\\d{1,2}-\\d+") && codelist[0] == null) {
			String prefix = code.substring(0, 4);
			if ("2002".equals(prefix)) {
				codelist[0] = "XS02";
				code = code.substring(4);
			} else if ("GJ07".equalsIgnoreCase(prefix)) {
				codelist[0] = "GJ07";
				code = code.substring(4);
			}
		}
		if (code.length() > 7 && codelist[0] == null) {
			int index = 0;
			// IMPORT_SPEC_CODES and SPECNAMES are paired by position. The first prefix that
			// matches wins and removes seven characters from the code.
			for (String value : IMPORT_SPEC_CODES) {
				// 先按错误编码映射修正，没有映射时使用原编码
				String specCode = incorrectSpecMap.get(code.substring(0, 7));
				if (specCode == null) {
					specCode = code;
				}
				if (specCode.startsWith(value)) {
					codelist[0] = SPECNAMES[index];
					code = code.substring(7);
					break;
				}
				++index;
			}
		}
		codelist[1] = code;
		return codelist;
	}
	
}
