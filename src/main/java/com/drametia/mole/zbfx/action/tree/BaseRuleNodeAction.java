/*
 * Base for the rule tree actions. It holds the RuleTreeComposite that supplies the selected
 * Summary and the refresh calls. The setter lets an action be bound to another composite after it
 * is built.
 */
package com.drametia.mole.zbfx.action.tree;

import com.drametia.mole.zbfx.composite.RuleTreeComposite;

import org.eclipse.jface.action.Action;

public class BaseRuleNodeAction extends Action {
	protected RuleTreeComposite treeComposite;

	public BaseRuleNodeAction(RuleTreeComposite treeComposite) {
		this.treeComposite = treeComposite;
	}

	public RuleTreeComposite getTreeComposite() {
		return treeComposite;
	}

	public void setTreeComposite(RuleTreeComposite treeComposite) {
		this.treeComposite = treeComposite;
	}

}
