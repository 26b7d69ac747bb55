/*
 * Callbacks that PageBarComposite fires for its buttons and row-count list, passing itself so the
 * listener can read the go-to page and rows per page.
 */
package com.drametia.basic.ui.pagebar;

/** Told which page the user asked for on a PageBarComposite. */
public interface IPageSelectionListener {

	void firstPageSelection(PageBarComposite pageBar);

	void previousPageSelection(PageBarComposite pageBar);

	void nextPageSelection(PageBarComposite pageBar);

	void lastPageSelection(PageBarComposite pageBar);

	void gotoPageSelection(PageBarComposite pageBar);

	void rowCountSelection(PageBarComposite pageBar);
}
