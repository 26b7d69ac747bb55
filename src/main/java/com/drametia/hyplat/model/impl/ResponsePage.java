/*
 * Turns a request and a row count into a consistent page whose number and first row index stay in
 * range.
 */
package com.drametia.hyplat.model.impl;

import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponsePage;

/** The delivered page of a request over totalCount rows; the page number is kept within 1..totalPage. */
public class ResponsePage implements IResponsePage {

	private int pageSize;

	private int currentPage;

	private int totalCount;

	public ResponsePage(IRequestPage request, int totalCount) {
		// A null request or a size of zero or less asks for all rows on one page. The size then
		// becomes the row count, at least 1, so getTotalPage never divides by zero.
		boolean all = request == null || request.getPageSize() <= 0;
		this.pageSize = all ? Math.max(totalCount, 1) : request.getPageSize();
		this.totalCount = totalCount;
		int page = all ? 1 : request.getCurrentPage();
		// pageSize and totalCount must be set before this call. Example: size 10, page 5 and 23
		// rows give (23+9)/10 = 3 pages, so the page becomes 3 and getFirstIndex returns 20.
		this.currentPage = Math.max(1, Math.min(page, getTotalPage()));
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getTotalPage() {
		return Math.max(1, (totalCount + pageSize - 1) / pageSize);
	}

	public int getFirstIndex() {
		return (currentPage - 1) * pageSize;
	}
}
