/*
 * Formats a caption's sequence number, wrapping it in square brackets when
 * REPORT_CHAPTER_HAS_BRACKET is true (default false), so "3" becomes "[3]".
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.atom.systemparam.GlobalParams;

public class CaptionSNoFormat implements IJRFieldValueFormat {

	@Override
	public String format(Object bean, String fieldTitle, Object value) {
		 String sNo = (String) value;
		 if(isChapterHasBracket())
			 sNo="["+sNo+"]";
		 return sNo;
	}


    public static boolean isChapterHasBracket() {
        return GlobalParams.getParams().getBoolParam("REPORT_CHAPTER_HAS_BRACKET", false);
    }

}
