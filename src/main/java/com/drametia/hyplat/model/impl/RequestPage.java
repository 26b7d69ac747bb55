/*
 * Stores both values unchanged, with no checks. ResponsePage later clamps the page number and
 * treats a size of zero or less as all rows.
 */
package com.drametia.hyplat.model.impl;

import com.drametia.hyplat.model.IRequestPage;

/** A request for page currentPage (from 1) of pageSize rows. */
public class RequestPage implements IRequestPage {

	private int pageSize;

	private int currentPage;

	public RequestPage(int pageSize, int currentPage) {
		this.pageSize = pageSize;
		this.currentPage = currentPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}
}
