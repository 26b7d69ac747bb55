/*
 * Builds listing report rows and gives each section caption a dotted number. The base constructor
 * calls buildDatas, which takes rows from a spec listing through the subclass hook
 * getSpecProjectListing, from a caption's related children, or from every spec listing under
 * another item, and then numbers the captions. The constructor body then registers Caption and
 * Listing viewers and loads the speclistingDataDict map. getFieldValue answers four report fields
 * itself and passes the rest to the base lookup.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.datasource.dataview.CaptionDataSourceDataViewer;
import com.drametia.mole.datasource.dataview.ListingDataSourceDataViewer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * <p>
 * Description:  清单数据构建基类<br>
 * </p>
 */
public abstract class AbstractListingDataViewJRDataSource extends DataViewJRDataSource {
	private static final String SNO_SPLIT_CHAR = ".";

	/**
	 * super(owner) has already built and numbered the rows; these viewers are used later, when
	 * getFieldValue looks up a viewer by the row's class.
	 */
	public AbstractListingDataViewJRDataSource(Object owner) {
		super(owner);

		this.registDataViewer(Caption.class, new CaptionDataSourceDataViewer());
		this.registDataViewer(Listing.class, new ListingDataSourceDataViewer());

		configDataDict();
	}

	public void configDataDict() {
		this.setFiledNameMap("speclistingDataDict");
	}

	@Override
	public void buildDatas(Object owner) {
		// A null owner leaves datas null, so no iterator is made and next() finds no rows.
		if (owner == null) {
			return;
		}

		if (owner instanceof SpecListing) {
			SpecListing spec = (SpecListing) owner;
			this.datas = getSpecProjectListing(spec);
		} else if (owner instanceof Caption) {
			Caption capOwner = (Caption) owner;
			this.datas = capOwner.getRelatedChildren();
		} else if (owner instanceof BaseItem) {
			// Rows of all spec listings are joined in child order; with no spec listings, datas
			// stays unset.
			List<SpecListing> specListings = ((BaseItem) owner).getChildrenByClass(SpecListing.class);
			if (!CollectionUtil.isEmpty(specListings)) {
				List<Object> allDatas = new ArrayList<Object>();
				for (SpecListing specListing : specListings) {
					List<?> subData = getSpecProjectListing(specListing);
					if (subData != null) {
						allDatas.addAll(subData);
					}
				}
				this.datas = allDatas;
			}
		}
		// Numbering sees the rows before the base constructor filters them.
		this.genCaptionSNo(datas);
	}

	protected abstract List<?> getSpecProjectListing(SpecListing spec);

	/**
	 * <p>
	 * Description: 生成所有的分部工程子目编号<br>
	 * </p>
	 * 
	 * @param datas
	 */
	protected void genCaptionSNo(List<?> datas) {
		if (datas == null) {
			return;
		}
		// Maps each level to its running count; insertion order sets the order of the segments
		// that buildSNo joins.
		Map<Integer, Integer> levelIndexMap = new LinkedHashMap<Integer, Integer>();
		for (Object obj : datas) {
			// Other rows get no number and leave the counters unchanged.
			if (!(obj instanceof Caption)) {
				continue;
			}
			// 处理分部工程
			Caption cap = (Caption) obj;
			// Levels 0,1,1,0,1 give 1, 1.1, 1.2, 2, 2.1. A shallower caption drops the deeper
			// counters, so the next deeper caption restarts at 1. A skipped level adds no segment,
			// so level 0 then level 2 gives 1 and then 1.1.
			int curLv = cap.getLevel();
			// 删除比当前级别大的记录
			removeChildLevelIndex(levelIndexMap, curLv);
			if (!levelIndexMap.containsKey(curLv)) {
				levelIndexMap.put(curLv, 1);
			} else {
				levelIndexMap.put(curLv, levelIndexMap.get(curLv) + 1);
			}
			cap.setsNo(buildSNo(levelIndexMap));
		}
	}

	private String buildSNo(Map<Integer, Integer> levelIndexMap) {
		Set<Map.Entry<Integer, Integer>> entrySet = levelIndexMap.entrySet();
		List<String> indexs = new ArrayList<String>();
		for (Map.Entry<Integer, Integer> entry : entrySet) {
			indexs.add(entry.getValue().toString());
		}
		return StringUtil.join(indexs, SNO_SPLIT_CHAR);
	}

	private void removeChildLevelIndex(Map<Integer, Integer> levelIndexMap, int level) {
		Iterator<Integer> iterator = levelIndexMap.keySet().iterator();
		while (iterator.hasNext()) {
			Integer curLevel = iterator.next();
			if (curLevel > level) {
				iterator.remove();
			}
		}
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException {
		String jrFieldName = jrField.getName();
		// Boolean field, true only for a Listing flagged as a main control item.
		if ("是主要".equals(jrFieldName)) {
			if (currentData instanceof Listing && ((Listing) currentData).isMainCtrlItem()) {
				return true;
			}
			return false;
		} else if ("单项工程名称".equals(jrFieldName)) {
			if (currentData instanceof BaseItem) {
				SubProject subPrj = (SubProject) ((BaseItem) currentData).getOwnerByClass(SubProject.class);
				if (subPrj != null) {
					return subPrj.getName();
				}
			}
			return "";
		} else if ("单位工程名称".equals(jrFieldName)) {
			if (currentData instanceof BaseItem) {
				UnitProject unitPrj = (UnitProject) ((BaseItem) currentData).getOwnerByClass(UnitProject.class);
				if (unitPrj != null) {
					return unitPrj.getName();
				}
			}
			return "";
		} else if ("分部工程名称".equals(jrFieldName)) {
			if (currentData instanceof BaseItem) {
				Project prj = (Project) ((BaseItem) currentData).getOwnerByClass(Project.class);
				// Only applies to unit-cost projects and to rows directly under a GrpListing or
				// StepCost. Earlier siblings are scanned backwards for the nearest level-0
				// caption, and its name is returned; otherwise the result is an empty string.
				if (prj.isUnitCost()) {
					IBaseItem owner = ((BaseItem) currentData).getOwner();
					if (owner instanceof GrpListing || owner instanceof StepCost) {
						int pos = ((BaseItem) owner).indexOf((BaseItem) currentData);
						for (int i = pos - 1; i >= 0; i--) {
							BaseItem item = ((BaseItem) owner).getItem(i);
							if (item instanceof Caption) {
								Caption caption = (Caption) item;
								if (caption.getLevel() == 0) {
									return caption.getName();
								}
							}
						}
						return "";
					}
				}
			}
			return "";
		}
		return super.getFieldValue(jrField);
	}

	@Override
	public Map<String, Object> getParamaters() {
		return null;
	}
}
