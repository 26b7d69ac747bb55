package org.eclipse.nebula.widgets.compositetable;

public interface IRowContentProvider {
}
