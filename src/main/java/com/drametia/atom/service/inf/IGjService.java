/*
 * Exposes a single boolean setter and no query methods.
 */
package com.drametia.atom.service.inf;

/** Component (构件) lookups used by automatic quota matching. */
public interface IGjService {

	void setUseFirstGJ(boolean useFirstGJ);
}
