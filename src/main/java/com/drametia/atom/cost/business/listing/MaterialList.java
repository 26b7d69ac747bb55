/*
 * Keeps a project's materials as children sorted by code and then by sub-code, with absent codes
 * counted as empty text, so that addMate and getMatchCodeIndex can find a place by binary search.
 * The lookups by code and sub-code scan the children one by one and do not need that order. The
 * quantity methods clear each material's counts and then fill them again: first from the quota
 * contents of the owner, then from each mix into its parts. createCount numbers the materials in
 * the order they were added, whatever their sorted place.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.materialgroup.SortInfo;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.util.MateCodeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A project's materials, kept in order of code and sub-code, with the price sources they were priced from. */
public class MaterialList extends CostItem {

	private MaterialPriceSrcs mpriceSrcs = new MaterialPriceSrcs();

	private List<SortInfo> sortInfoList = new ArrayList<SortInfo>();

	private long tmpID;

	private int createCount;

	public MaterialPriceSrcs getMpriceSrcs() {
		if (mpriceSrcs == null) {
			mpriceSrcs = new MaterialPriceSrcs();
		}
		return mpriceSrcs;
	}

	public void setMpriceSrcs(MaterialPriceSrcs mpriceSrcs) {
		this.mpriceSrcs = mpriceSrcs;
	}

	public List<SortInfo> getSortInfoList() {
		return sortInfoList;
	}

	public void setSortInfoList(List<SortInfo> sortInfoList) {
		this.sortInfoList = sortInfoList;
	}

	/** The id of the project part reports of the list are made for. */
	public long getTmpID() {
		return tmpID;
	}

	public void setTmpID(long tmpID) {
		this.tmpID = tmpID;
	}

	/** How many materials were added so far; each added material takes the next number as its create index. */
	public int getCreateCount() {
		return createCount;
	}

	public void setCreateCount(int createCount) {
		this.createCount = createCount;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Codes decide first and sub-codes only break ties; null counts as "", so a material without a
	 * sub-code sorts before "001" of the same code.
	 */
	private static int compareCode(String code1, String sub1, String code2, String sub2) {
		int result = nz(code1).compareTo(nz(code2));
		return result != 0 ? result : nz(sub1).compareTo(nz(sub2));
	}

	public Comparator<BaseItem> getCodeComparator() {
		return new Comparator<BaseItem>() {
			public int compare(BaseItem o1, BaseItem o2) {
				return compareCode(o1.getCode(), subCodeOf(o1), o2.getCode(), subCodeOf(o2));
			}
		};
	}

	public Comparator<BaseItem> getCodeNoSubCodeComparator() {
		return new Comparator<BaseItem>() {
			public int compare(BaseItem o1, BaseItem o2) {
				return nz(o1.getCode()).compareTo(nz(o2.getCode()));
			}
		};
	}

	private static String subCodeOf(BaseItem item) {
		return item instanceof Material ? ((Material) item).getSubCode() : null;
	}

	public void sort() {
		// getMatchCodeIndex and addMate only find the right place in a list sorted this way, so
		// this is needed after codes change, for instance by upcaseMaterialCode.
		Collections.sort(getChildren(), getCodeComparator());
	}

	/** The place of the material with this code and sub-code, or -(insertion point) - 1 when there is none. */
	public int getMatchCodeIndex(String code, String subCode) {
		List<BaseItem> children = getChildren();
		int low = 0;
		int high = children.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			BaseItem item = children.get(mid);
			int cmp = compareCode(item.getCode(), subCodeOf(item), code, subCode);
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// Example: with codes "A01" and "C01", searching "B01" takes mid 0 (cmp < 0, low 1), then
		// mid 1 (cmp > 0, high 0), and returns -(1 + 1) = -2, which addMate turns back into place
		// 1.
		return -(low + 1);
	}

	public void move(int from, int to) {
		List<BaseItem> children = getChildren();
		// Removing first shifts the later items, so 'to' counts places in the list without the
		// moved item.
		BaseItem item = children.remove(from);
		children.add(to, item);
	}

	/** Adds a material at its place in code order and numbers it in order of creation. */
	public void addMate(Material material) {
		int index = getMatchCodeIndex(material.getCode(), material.getSubCode());
		// When the same code and sub-code is already present, the new material goes in front of
		// it, so duplicates stay side by side.
		if (index < 0) {
			index = -index - 1;
		}
		insert(index, material);
		// Post-increment: the first material added gets create index 0.
		material.setCreateIndex(createCount++);
	}

	/** The next free sub-code (three digits) for a code. */
	public String genSubCode(String code) {
		int max = 0;
		for (Material material : searchSameCodeMateList(code)) {
			try {
				// Sub-codes that are not numbers are skipped. Example: "001", "003" and "A" give
				// max 3, so "4" goes to formateSubCode; with no numeric sub-code it gets "1".
				max = Math.max(max, Integer.parseInt(nz(material.getSubCode()).trim()));
			} catch (NumberFormatException e) {
				continue;
			}
		}
		return MateCodeUtil.formateSubCode(String.valueOf(max + 1));
	}

	public Material searchMaterial(String code, String subCode) {
		for (BaseItem item : getChildren()) {
			if (item instanceof Material && nz(item.getCode()).equals(nz(code))
					&& nz(((Material) item).getSubCode()).equals(nz(subCode))) {
				return (Material) item;
			}
		}
		return null;
	}

	/** The first material with the code and, where given, the sub-code and name. */
	public Material getMaterial(String code, String subCode, String name) {
		for (BaseItem item : getChildren()) {
			if (!(item instanceof Material) || !nz(item.getCode()).equals(nz(code))) {
				continue;
			}
			Material material = (Material) item;
			// A null sub-code or name matches any material; a given "" also matches a material
			// without a sub-code, while the name must be equal exactly.
			if (subCode != null && !subCode.equals(nz(material.getSubCode()))) {
				continue;
			}
			if (name != null && !name.equals(material.getName())) {
				continue;
			}
			return material;
		}
		return null;
	}

	public List<Material> searchSameCodeMateList(String code) {
		List<Material> result = new ArrayList<Material>();
		for (BaseItem item : getChildren()) {
			if (item instanceof Material && nz(item.getCode()).equals(nz(code))) {
				result.add((Material) item);
			}
		}
		return result;
	}

	public void upcaseMaterialCode() {
		for (BaseItem item : getChildren()) {
			if (item.getCode() != null) {
				// Upper-casing can move codes out of the sorted order the binary search needs;
				// sort() restores it.
				item.setCode(item.getCode().toUpperCase());
			}
		}
	}

	/** The materials sharing one code and sub-code, by that code, for every code used more than once. */
	public Map<String, List<Material>> getSameCodeMateList() {
		Map<String, List<Material>> all = new LinkedHashMap<String, List<Material>>();
		for (BaseItem item : getChildren()) {
			if (!(item instanceof Material)) {
				continue;
			}
			Material material = (Material) item;
			// LinkedHashMap keeps the groups in the order their display code first appears.
			String key = material.getDispCode();
			List<Material> list = all.get(key);
			if (list == null) {
				list = new ArrayList<Material>();
				all.put(key, list);
			}
			list.add(material);
		}
		Map<String, List<Material>> result = new LinkedHashMap<String, List<Material>>();
		for (Map.Entry<String, List<Material>> entry : all.entrySet()) {
			if (entry.getValue().size() > 1) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	public boolean existSameCode() {
		return !getSameCodeMateList().isEmpty();
	}

	/** Prices mixes again from their parts. */
	public void recalcMarketPrice() {
		for (Material material : getChildrenByClass(Material.class)) {
			if (material.hasContent()) {
				material.calcMarketPrice();
			}
		}
	}

	/**
	 * Counts all quantities again: every quota line of the project into its material, then the
	 * quantity of each mix into its parts (machines into the parts' machine quantity).
	 */
	public void reStatisticMateQty() {
		List<Material> materials = getChildrenByClass(Material.class);
		for (Material material : materials) {
			// Clearing first keeps the recount from adding to the old quantities.
			material.clearQty();
		}
		IBaseItem owner = getOwner();
		if (owner instanceof BaseItem) {
			for (Content content : ((BaseItem) owner).getChildrenByClass(Content.class)) {
				// Contents owned by a material are parts of a mix; they are counted through the
				// mix loop below instead.
				if (!(content.getOwner() instanceof Material)) {
					content.modifyQty(0, content.getCalcAllQty());
				}
			}
		}
		for (Material mix : materials) {
			if (!mix.hasContent()) {
				continue;
			}
			// An RCJ type starting with "J" marks a machine mix, whose parts count into their Jx
			// usage; the parts of other mixes count into their Bcp usage.
			boolean machine = mix.getRCJType() != null && mix.getRCJType().startsWith("J");
			// A copy, so merging the component usage leaves the mix's own direct usage unchanged.
			Map<String, Double> usages = new LinkedHashMap<String, Double>(mix.getDirectUsage().getUsages());
			for (Map.Entry<String, Double> gj : mix.getGjUsage().getUsages().entrySet()) {
				Double direct = usages.get(gj.getKey());
				// Example: direct {"1/5": 2.0} and component {"1/5": 1.0, "1/6": 0.5} merge to
				// {"1/5": 3.0, "1/6": 0.5}; a part with quantity 0.3 then gets 0.9 at "1/5" and
				// 0.15 at "1/6".
				usages.put(gj.getKey(), direct == null ? gj.getValue() : direct.doubleValue() + gj.getValue().doubleValue());
			}
			for (BaseItem item : mix.getChildren()) {
				if (!(item instanceof Content) || ((Content) item).getMaterial() == null) {
					continue;
				}
				Content part = (Content) item;
				MaterialUsage usage = machine ? part.getMaterial().getJxUsage() : part.getMaterial().getBcpUsage();
				for (Map.Entry<String, Double> entry : usages.entrySet()) {
					usage.addQty(entry.getKey(), entry.getValue().doubleValue() * part.getQty());
				}
			}
		}
	}

	/** Counts the quantities used by component quotas (构件) again. */
	public void reGJMateQty() {
		for (Material material : getChildrenByClass(Material.class)) {
			// Every component usage is cleared in a pass of its own before any content is counted,
			// so no later clear wipes what was already counted for another material.
			material.getGjUsage().clear();
		}
		for (Material material : getChildrenByClass(Material.class)) {
			for (BaseItem item : material.getQuotaChildren()) {
				for (Content content : item.getChildrenByClass(Content.class)) {
					content.modifyQty(0, content.getCalcAllQty());
				}
			}
		}
	}
}
