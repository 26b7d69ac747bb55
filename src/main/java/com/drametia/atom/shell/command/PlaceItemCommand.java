/*
 * Subclasses build a Listing or Quota with the static helpers, then call placeListing, placeQuota
 * or replace. Each of these remembers every owner it changes, so undo can restore it. A listing
 * goes into a group or step-cost row directly and otherwise beside the row; a quota goes inside a
 * listing or beside another quota.
 */
package com.drametia.atom.shell.command;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseQuotaDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.shell.speclisting.ListingInsertAndReplaceUtil;
import com.drametia.basic.ui.widget.intf.OperateType;

import java.util.List;

/**
 * An undoable command that puts a new listing or quota next to the selected grid row: after it
 * (添加) or before it (插入); a listing row takes quotas as its own.
 */
public abstract class PlaceItemCommand extends ChildrenSnapshotCommand {

	protected CostItem costItem;

	public CostItem getCostItem() {
		return costItem;
	}

	/**
	 * Returns null unless data is a BaseItem whose tree root is a Project.
	 */
	protected static Project getProject(Object data) {
		if (data instanceof BaseItem) {
			IBaseItem root = ((BaseItem) data).getRoot();
			if (root instanceof Project) {
				return (Project) root;
			}
		}
		return null;
	}

	/**
	 * An enterprise listing is copied field by field into a new ListingDataModel; any other
	 * element type yields null.
	 */
	protected static ListingDataModel toListingModel(Object element) {
		if (element instanceof ListingDataModel) {
			return (ListingDataModel) element;
		}
		if (element instanceof EnterpriseListingDataModel) {
			EnterpriseListingDataModel data = (EnterpriseListingDataModel) element;
			ListingDataModel model = new ListingDataModel();
			model.setId(data.getId());
			model.setListingDef(data.getListingDef());
			model.setName(data.getName());
			model.setNumber(data.getNumber());
			model.setSectionCode(data.getSectionCode());
			model.setUnit(data.getUnit());
			return model;
		}
		return null;
	}

	protected static Listing createListing(ListingDataModel model, Project project, String sysUnit) {
		Listing listing = new Listing();
		ListingInsertAndReplaceUtil.updateListing(listing, model, project);
		if (sysUnit != null && sysUnit.length() > 0) {
			listing.setSysUnit(sysUnit);
		}
		return listing;
	}

	protected static Quota createQuota(EnterpriseQuotaDataModel model, String sysUnit) {
		Quota quota = new Quota();
		quota.setCode(model.getNumber());
		quota.setName(model.getName());
		quota.setCalcUnit(model.getUnit());
		quota.setQuotaDef(model.getSpec());
		quota.setEnterpriseData(true);
		// A non-empty sysUnit replaces the unit taken from the model just above; null or "" keeps
		// the model's unit.
		if (sysUnit != null && sysUnit.length() > 0) {
			quota.setCalcUnit(sysUnit);
		}
		return quota;
	}

	protected static void assignSubCode(Listing listing) {
		IBaseItem root = listing.getRoot();
		// Applies only to a listing already attached to a Project tree that has a code but no
		// sub-code, so an existing sub-code is kept.
		if (root instanceof Project && listing.getCode() != null && listing.getSubCode() == null) {
			listing.setSubCode(((Project) root).getListingSubCodeCreator().getListingSubCode(listing.getCode()));
		}
	}

	protected boolean placeListing(Listing listing, Object data, OperateType type) {
		// A selected quota stands for its owner, so placement is relative to the row that holds
		// it.
		Object row = data instanceof Quota ? ((Quota) data).getOwner() : data;
		// Group and step-cost rows take the listing as their last child, whatever the operation
		// type.
		if (row instanceof GrpListing || row instanceof StepCost) {
			remember((BaseItem) row);
			((BaseItem) row).add(listing);
			return true;
		}
		if (!(row instanceof BaseItem) || !(((BaseItem) row).getOwner() instanceof BaseItem)) {
			return false;
		}
		BaseItem owner = (BaseItem) ((BaseItem) row).getOwner();
		int index = owner.indexOf((BaseItem) row);
		// INSERT keeps the index, putting the listing before the row; ADD goes after the row and
		// after a caption's related children, e.g. a caption at 2 with related children at 3 and 5
		// gives 6.
		if (type == OperateType.ADD) {
			index = row instanceof Caption ? lastRelatedIndex((Caption) row, owner, index) + 1 : index + 1;
		}
		remember(owner);
		owner.insert(index, listing);
		return true;
	}

	private static int lastRelatedIndex(Caption caption, BaseItem owner, int index) {
		List<BaseItem> related = caption.getRelatedChildren();
		// The caption's own index is the floor, so a caption with no related children is followed
		// directly.
		int last = index;
		for (BaseItem item : related) {
			last = Math.max(last, owner.indexOf(item));
		}
		return last;
	}

	protected boolean placeQuota(Quota quota, Object data, OperateType type) {
		if (data instanceof Listing) {
			Listing listing = (Listing) data;
			remember(listing);
			// On a listing row the quota becomes the first child for INSERT and the last child
			// otherwise.
			if (type == OperateType.INSERT) {
				listing.insert(0, quota);
			} else {
				listing.add(quota);
			}
			return true;
		}
		if (data instanceof Quota && ((Quota) data).getOwner() instanceof BaseItem) {
			BaseItem owner = (BaseItem) ((Quota) data).getOwner();
			int index = owner.indexOf((Quota) data);
			remember(owner);
			// Beside a quota, ADD inserts at index + 1 and INSERT at index, e.g. a selected quota
			// at 1 gives 2 or 1.
			owner.insert(type == OperateType.ADD ? index + 1 : index, quota);
			return true;
		}
		return false;
	}

	protected void replace(BaseItem old, BaseItem item) {
		BaseItem owner = (BaseItem) old.getOwner();
		int index = owner.indexOf(old);
		remember(owner);
		// Both the owner and old are remembered, so undo gives old back its children and puts it
		// back in place.
		remember(old);
		// Iterates over an array copy because delete shrinks the list; the children keep their
		// order in item.
		for (BaseItem child : old.getChildren().toArray(new BaseItem[0])) {
			old.delete(child);
			item.add(child);
		}
		owner.delete(old);
		// item takes old's former index, so the row stays in place.
		owner.insert(index, item);
	}
}
