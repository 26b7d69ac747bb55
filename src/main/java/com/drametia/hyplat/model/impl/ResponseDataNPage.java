/*
 * Both values are set only by the constructor and exposed through getters, with nothing copied or
 * checked, so either may be null.
 */
package com.drametia.hyplat.model.impl;

import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.IResponsePage;

/** One page of query results and its position. */
public class ResponseDataNPage implements IResponseDataNPage {

	private Object data;

	private IResponsePage responsePage;

	public ResponseDataNPage(Object data, IResponsePage responsePage) {
		this.data = data;
		this.responsePage = responsePage;
	}

	public Object getData() {
		return data;
	}

	public IResponsePage getResponsePage() {
		return responsePage;
	}
}
