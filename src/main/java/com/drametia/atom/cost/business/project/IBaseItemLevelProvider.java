/*
 * Lets callers read and set an item's outline depth as a plain integer.
 */
package com.drametia.atom.cost.business.project;

/** An item of a flat listing group whose place in the outline is a level number (a caption). */
public interface IBaseItemLevelProvider {

	int getLevel();

	void setLevel(int level);
}
