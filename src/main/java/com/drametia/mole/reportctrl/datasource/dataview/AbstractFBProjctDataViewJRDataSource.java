/*
 * Base for report data sources whose rows are the sub-projects of spec listings, selected through
 * the object each listing holds under the name from getType. The rows start as the print owner's
 * listings, or that one listing. For a unit-cost project they become the items of the first
 * listing's sub-project object. Filtering maps listings to their objects, filters those, and maps
 * back.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.mole.datasource.dataview.CaptionDataSourceDataViewer;
import com.drametia.mole.datasource.dataview.SpecAndZeroCapDataViewer;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFBProjctDataViewJRDataSource extends DataViewJRDataSource
{
	public AbstractFBProjctDataViewJRDataSource(Object owner)
	{
		super(owner);
		// getType is called here during construction, so a subclass's implementation runs before
		// that subclass's own field initializers.
		SpecAndZeroCapDataViewer fbDataViewer = new SpecAndZeroCapDataViewer(this.getType());
		this.registDataViewer(SpecListing.class, fbDataViewer);
		this.registDataViewer(Caption.class, new CaptionDataSourceDataViewer());
		this.setFiledNameMap("specAndZeroCapDataDict");
	}

	public void buildDatas(Object owner)
	{
		if (!(owner instanceof CostItem))
		{
			return;
		}
		CostItem curOwner = (CostItem) owner;
		curOwner = this.getPrintOwner(curOwner);
		List<SpecListing> specs = null;
		if (curOwner instanceof SpecListing)
		{
			specs = CollectionUtil.createList((SpecListing) curOwner);
		} else
		{
			specs = curOwner.getChildrenByClass(SpecListing.class);
		}
		this.datas = specs;
		Project project = (Project) curOwner.getRoot();
		// The root is cast to Project. In unit-cost mode only the first listing is used, and its
		// object comes from getType.
		if (project.isUnitCost() && !CollectionUtil.isEmpty(specs))
		{
			SpecListing spec = specs.get(0);
			this.datas = this.getUnitCostFBProject(spec);
		}
	}

	@Override
	protected List<?> doDataFilter(List<?> datas)
	{
		if (CollectionUtil.isEmpty(datas))
		{
			return datas;
		}
		Object firstData = datas.get(0);
		if (!(firstData instanceof SpecListing))
		{
			return super.doDataFilter(datas);
		}
		// A LinkedHashMap keeps the listings' order. Two listings holding the same object share
		// one key, and the later listing replaces the earlier. For example, listings A and B hold
		// X and Y, the filter keeps only Y, and the result is [B]. If nothing survives, the method
		// returns null.
		Map procMap = new LinkedHashMap<Object, SpecListing>();
		for (Object object : datas)
		{
			SpecListing spec = (SpecListing) object;
			procMap.put(spec.getObjectByName(this.getType()), spec);
		}
		List<?> showDatas = super.doDataFilter(CollectionUtil.createList(procMap.keySet().toArray()));
		if (CollectionUtil.isEmpty(showDatas))
		{
			return null;
		}
		List result = new ArrayList<SpecListing>();
		for (Object object : showDatas)
		{
			result.add(procMap.get(object));
		}
		return result;
	}

	protected List<?> getUnitCostFBProject(SpecListing spec)
	{
		return CalcUtil.getItems((CostItem) spec.getObjectByName(this.getType()), 0);
	}

	protected abstract String getType();

	@Override
	public Map<String, Object> getParamaters()
	{
		return null;
	}

}
