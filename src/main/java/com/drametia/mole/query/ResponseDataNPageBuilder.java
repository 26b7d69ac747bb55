/*
 * Pages query results: one method wraps a ready page of rows together with its page data, and the
 * other cuts one page out of the full row list.
 */
package com.drametia.mole.query;

import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.impl.ResponseDataNPage;
import com.drametia.hyplat.model.impl.ResponsePage;

import java.util.ArrayList;
import java.util.List;

/** Builds the paged answers of the query services. */
public class ResponseDataNPageBuilder {

	/** The rows of one page, with where the page lies among totalCount rows. */
	public static <T> ResponseDataNPage buildResponseDataNPage(IRequestPage requestPage, List<T> data, int totalCount) {
		// totalCount counts the full result, not the rows in data.
		return new ResponseDataNPage(data, new ResponsePage(requestPage, totalCount));
	}

	/** The rows of all rows that fall on the requested page; all rows when no page is asked. */
	public static <T> List<T> buildResponseData(List<T> allData, IRequestPage requestPage) {
		List<T> result = new ArrayList<T>();
		if (allData == null || allData.isEmpty()) {
			return result;
		}
		// A page size of 0 or less means no paging. The result is a new list in every case, so
		// callers may change it.
		if (requestPage == null || requestPage.getPageSize() <= 0) {
			result.addAll(allData);
			return result;
		}
		ResponsePage page = new ResponsePage(requestPage, allData.size());
		int from = page.getFirstIndex();
		// The end is clamped to the list size. For example, 25 rows with page size 10 and first
		// index 20 give rows 20 to 24, and a first index past the end gives an empty list.
		int to = Math.min(from + page.getPageSize(), allData.size());
		for (int i = from; i < to; i++) {
			result.add(allData.get(i));
		}
		return result;
	}
}
