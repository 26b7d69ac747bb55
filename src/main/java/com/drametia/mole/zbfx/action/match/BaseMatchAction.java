/*
 * Base for the match panel's actions; it holds the MatchComposite they read and refresh.
 */
package com.drametia.mole.zbfx.action.match;

import com.drametia.mole.zbfx.composite.MatchComposite;

import org.eclipse.jface.action.Action;

public class BaseMatchAction extends Action {
	protected MatchComposite matchComposite;

	public BaseMatchAction(MatchComposite matchComposite) {
		this.matchComposite = matchComposite;
	}
}
