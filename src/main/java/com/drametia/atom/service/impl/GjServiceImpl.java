/*
 * Holds one flag, false until it is set, that other code reads through isUseFirstGJ; it lives only
 * as long as this instance.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IGjService;

/** Component (构件) lookup setting: whether automatic quota matching takes the first component found. */
public class GjServiceImpl implements IGjService {

	private boolean useFirstGJ;

	public void setUseFirstGJ(boolean useFirstGJ) {
		this.useFirstGJ = useFirstGJ;
	}

	public boolean isUseFirstGJ() {
		return useFirstGJ;
	}
}
