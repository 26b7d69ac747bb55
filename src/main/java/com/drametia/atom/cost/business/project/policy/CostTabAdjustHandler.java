/*
 * Keeps an ordered list of (file name, handler) pairs. Handlers are added per file, and can be
 * undone per file in reverse order or forgotten without undoing. applyAll replays all of them in
 * list order.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

/** The table adjustments made per applied policy file: the file name with each handler that file applied. */
public class CostTabAdjustHandler {

	private Tuples<String, IPolicyTypeHandle> policyHandles = new Tuples<String, IPolicyTypeHandle>();

	public Tuples<String, IPolicyTypeHandle> getPolicyHandles() {
		if (policyHandles == null) {
			policyHandles = new Tuples<String, IPolicyTypeHandle>();
		}
		return policyHandles;
	}

	public void add(String fileName, IPolicyTypeHandle handle) {
		getPolicyHandles().add(fileName, handle);
	}

	/** Undoes and forgets the handlers of a file, last first. */
	public void undo(Project project, String fileName) {
		// Walking backwards undoes a file's later handlers before its earlier ones, and lets
		// removal by index leave the pairs not yet visited in place. A null file name matches
		// nothing.
		List<Tuple<String, IPolicyTypeHandle>> tuples = getPolicyHandles().getTuples();
		for (int i = tuples.size() - 1; i >= 0; i--) {
			Tuple<String, IPolicyTypeHandle> tuple = tuples.get(i);
			if (fileName != null && fileName.equals(tuple.left())) {
				tuple.right().undo(project);
				tuples.remove(i);
			}
		}
	}

	/** Forgets the handlers of a file without undoing them. */
	public void remove(String fileName) {
		List<Tuple<String, IPolicyTypeHandle>> tuples = getPolicyHandles().getTuples();
		for (int i = tuples.size() - 1; i >= 0; i--) {
			if (fileName != null && fileName.equals(tuples.get(i).left())) {
				tuples.remove(i);
			}
		}
	}

	/** Applies every handler again, e.g. to a new cost quota. */
	public void applyAll(Project project) {
		// Iterating over a copy keeps the loop steady even if the stored list changes while
		// handlers run.
		for (Tuple<String, IPolicyTypeHandle> tuple : new ArrayList<Tuple<String, IPolicyTypeHandle>>(
				getPolicyHandles().getTuples())) {
			tuple.right().apply(project);
		}
	}

	/**
	 * True when findFirstByLeft finds a pair with this file name.
	 */
	public boolean hasHandles(String fileName) {
		return getPolicyHandles().findFirstByLeft(fileName) != null;
	}
}
