/*
 * Passes both constructors straight through to Action and adds no behaviour of its own.
 */
package com.drametia.basic.ui.action;

import org.eclipse.jface.action.Action;

/** Base of the application's own JFace actions. */
public class HAction extends Action {

	public HAction() {
		super();
	}

	public HAction(String text) {
		super(text);
	}
}
