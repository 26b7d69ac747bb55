/*
 * Builds report rows for a spec listing or caption by wrapping each cost item in a calculated
 * FullCostItem, while captions pass through unchanged. The rows are then given caption serial
 * numbers. Field names come from the fullCostItemDataDict mapping. Here getSpecProjectListing
 * returns null, so a SpecListing owner yields no rows unless it is overridden.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.calc.FullCostItem;
import com.drametia.mole.datasource.dataview.CaptionDataSourceDataViewer;
import com.drametia.mole.datasource.dataview.FullCostItemGetterDataViewer;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AbstractFullCostItemDataViewJRDataSource extends AbstractListingDataViewJRDataSource
{
	public AbstractFullCostItemDataViewJRDataSource(Object owner)
	{
		super(owner);
		this.registDataViewer(FullCostItem.class, new FullCostItemGetterDataViewer());
		this.registDataViewer(Caption.class, new CaptionDataSourceDataViewer());
	}

	public void configDataDict()
	{
		this.setFiledNameMap("fullCostItemDataDict");
	}

	/**
	 * Only SpecListing and Caption owners set rows. Other non-null owners leave the previous rows,
	 * which still go through genCaptionSNo.
	 */
	public void buildDatas(Object owner)
	{
		if (owner == null)
		{
			return;
		}
		if (owner instanceof SpecListing)
		{
			SpecListing spec = (SpecListing) owner;
			this.datas = getSpecProjectListing(spec);
		} else if (owner instanceof Caption)
		{
			Caption capOwner = (Caption) owner;
			// A caption's related children are wrapped under its nearest enclosing listing;
			// without such a listing the rows are null.
			this.datas = this.genFullCostItems((SpecListing) capOwner.getOwnerByClass(SpecListing.class), capOwner.getRelatedChildren());
		}
		this.genCaptionSNo(this.datas);
	}

	/**
	 * Returns null when the listing is null, the children are empty, or the root is not a Project.
	 * Each child that is not a Caption is cast to CostItem, wrapped for this listing, and
	 * calculated with the project's parameters before it is added.
	 */
	protected List<?> genFullCostItems(SpecListing specListing, List<BaseItem> children)
	{
		if (specListing == null || CollectionUtil.isEmpty(children))
		{
			return null;
		}
		IBaseItem root = specListing.getRoot();
		if (!(root instanceof Project))
		{
			return null;
		}
		Project project = (Project) root;
		List<Object> items = new ArrayList<Object>();
		for (BaseItem baseItem : children)
		{
			if (baseItem instanceof Caption)
			{
				items.add(baseItem);
				continue;
			}
			FullCostItem fullCostItem = new FullCostItem(specListing);
			fullCostItem.addCostItem((CostItem) baseItem);
			fullCostItem.calc(project.getProjectParam());
			items.add(fullCostItem);
		}
		return items;
	}

	@Override
	public Map<String, Object> getParamaters()
	{
		return null;
	}

	@Override
	protected List<?> getSpecProjectListing(SpecListing spec)
	{
		return null;
	}

}
