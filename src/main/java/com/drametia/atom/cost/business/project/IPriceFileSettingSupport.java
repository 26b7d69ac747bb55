/*
 * Two name lists kept apart by kind, each read and replaced whole, and a test that each
 * implementer answers for itself.
 */
package com.drametia.atom.cost.business.project;

import java.util.List;

/** A node that chooses its own month price files: the comprehensive (综合价) and the machine-shift (台班) lists. */
public interface IPriceFileSettingSupport {

	List<String> getMonList();

	List<String> getJxtbList();

	void setMonList(List<String> monList);

	void setJxtbList(List<String> jxtbList);

	boolean isDifferentPriceFileSetting();
}
