/*
 * Holds the state of one sheet import. initIndexes reads the header descriptors to set the column
 * of each property, leaving -1 where no column maps, and records the widest column and the lowest
 * header row. The other fields are set and read as rows are processed, along with counters of
 * added listings and quotas.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.core.costlib.costitem.CostItem;

import java.util.List;

/** State of one sheet import: the column of each property, the target item, the counts and where to stop. */
public class SheetContext {

	/**
	 * -1 means no column has this property; HSSFUtil.getValue reads a -1 column as empty text.
	 */
	private int numberIndex = -1;

	private int codeIndex = -1;

	private int nameIndex = -1;

	private int featureIndex = -1;

	private int unitIndex = -1;

	private int qtyIndex = -1;

	private int priceIndex = -1;

	private int totalIndex = -1;

	private int ctrlPriceIndex = -1;

	private int ctrlTotalIndex = -1;

	/**
	 * The largest column index among all descriptors, mapped or not.
	 */
	private int maxColIndex = -1;

	/**
	 * The largest header row index, so with a two-row header it is the lower row.
	 */
	private int headerRowIndex = -1;

	private CostItem root;

	private Class<?> importPosition;

	private String nextTitleName;

	private int stopDataRowNum = -1;

	private int listingSize;

	private int quotaSize;

	private CostItem currentSpec;

	private CostItem currentListing;

	/**
	 * Indexes are only raised or overwritten, never reset, so a second call keeps values from the
	 * first. When two descriptors share a property, the later one in the list wins. A null list
	 * leaves everything at -1.
	 */
	public void initIndexes(List<CellDescriptor> descriptors) {
		if (descriptors == null) {
			return;
		}
		for (CellDescriptor descriptor : descriptors) {
			int col = descriptor.getColIndex();
			maxColIndex = Math.max(maxColIndex, col);
			// For example, descriptors on rows 3 and 4 leave 4.
			headerRowIndex = Math.max(headerRowIndex, descriptor.getRowIndex());
			String property = descriptor.getProperty();
			if (CellDescriptor.NUMBER.equals(property)) {
				numberIndex = col;
			} else if (CellDescriptor.CODE.equals(property)) {
				codeIndex = col;
			} else if (CellDescriptor.NAME.equals(property)) {
				nameIndex = col;
			} else if (CellDescriptor.FEATURE.equals(property)) {
				featureIndex = col;
			} else if (CellDescriptor.UNIT.equals(property)) {
				unitIndex = col;
			} else if (CellDescriptor.QTY.equals(property)) {
				qtyIndex = col;
			} else if (CellDescriptor.PRICE.equals(property)) {
				priceIndex = col;
			} else if (CellDescriptor.TOTAL.equals(property)) {
				totalIndex = col;
			} else if (CellDescriptor.CTRL_PRICE.equals(property)) {
				ctrlPriceIndex = col;
			} else if (CellDescriptor.CTRL_TOTAL.equals(property)) {
				ctrlTotalIndex = col;
			}
		}
	}

	public int getNumberIndex() {
		return numberIndex;
	}

	public int getCodeIndex() {
		return codeIndex;
	}

	public int getNameIndex() {
		return nameIndex;
	}

	public int getFeatureIndex() {
		return featureIndex;
	}

	public int getUnitIndex() {
		return unitIndex;
	}

	public int getQtyIndex() {
		return qtyIndex;
	}

	public int getPriceIndex() {
		return priceIndex;
	}

	public int getTotalIndex() {
		return totalIndex;
	}

	public int getCtrlPriceIndex() {
		return ctrlPriceIndex;
	}

	public int getCtrlTotalIndex() {
		return ctrlTotalIndex;
	}

	public int getMaxColIndex() {
		return maxColIndex;
	}

	public int getHeaderRowIndex() {
		return headerRowIndex;
	}

	public CostItem getRoot() {
		return root;
	}

	public void setRoot(CostItem root) {
		this.root = root;
	}

	public Class<?> getImportPosition() {
		return importPosition;
	}

	public void setImportPosition(Class<?> importPosition) {
		this.importPosition = importPosition;
	}

	public String getNextTitleName() {
		return nextTitleName;
	}

	public void setNextTitleName(String nextTitleName) {
		this.nextTitleName = nextTitleName;
	}

	public int getStopDataRowNum() {
		return stopDataRowNum;
	}

	public void setStopDataRowNum(int stopDataRowNum) {
		this.stopDataRowNum = stopDataRowNum;
	}

	public int getListingSize() {
		return listingSize;
	}

	/**
	 * The counters only go up; nothing here resets them.
	 */
	public void addListingSize() {
		listingSize++;
	}

	public int getQuotaSize() {
		return quotaSize;
	}

	public void addQuotaSize() {
		quotaSize++;
	}

	public CostItem getCurrentSpec() {
		return currentSpec;
	}

	public void setCurrentSpec(CostItem currentSpec) {
		this.currentSpec = currentSpec;
	}

	public CostItem getCurrentListing() {
		return currentListing;
	}

	public void setCurrentListing(CostItem currentListing) {
		this.currentListing = currentListing;
	}
}
