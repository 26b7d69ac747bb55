// Stands in for Nebula's org.eclipse.nebula.widgets.compositetable.IRowContentProvider (not served by any registry).
package org.eclipse.nebula.widgets.compositetable;

import org.eclipse.swt.widgets.Control;

/** Fills a row control with the object at the offset of the collection. */
public interface IRowContentProvider {

	void refresh(CompositeTable sender, int currentObjectOffset, Control rowControl);
}
