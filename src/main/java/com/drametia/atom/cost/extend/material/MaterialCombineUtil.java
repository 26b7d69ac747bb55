/*
 * Works on a project's material list in two steps. buildCombineItemList groups materials by a key
 * of code, name, spec, unit and market price. combineCheckMate then keeps the first of each group,
 * points every content that used a duplicate at that first one, and deletes the duplicates. The
 * groups live in a field, so buildCombineItemList must run before combineCheckMate, and again
 * after the list changes. cleanMateList separately deletes materials that no content references
 * and whose quantity for the project is zero.
 */
package com.drametia.atom.cost.extend.material;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Merges the materials of an imported project that are the same (code, name, spec, unit and price) into one. */
public class MaterialCombineUtil {

	private Project project;

	/**
	 * Insertion-ordered, and each group keeps list order, so the survivor of a merge is always the
	 * material met first.
	 */
	private Map<String, List<Material>> combineItems = new LinkedHashMap<String, List<Material>>();

	public MaterialCombineUtil(Project project) {
		this.project = project;
	}

	private MaterialList getMaterialList() {
		return project == null ? null : project.getMaterialList();
	}

	public void cleanMateList() {
		MaterialList materialList = getMaterialList();
		if (materialList == null) {
			return;
		}
		Set<Material> used = new HashSet<Material>();
		for (Content content : project.getChildrenByClass(Content.class)) {
			if (content.getMaterial() != null) {
				used.add(content.getMaterial());
			}
		}
		// Walks a copy so deleting from the material list cannot disturb the loop.
		for (BaseItem item : new ArrayList<BaseItem>(materialList.getChildren())) {
			if (item instanceof Material && !used.contains(item) && ((Material) item).getQty(project.getId()) == 0) {
				materialList.delete(item);
			}
		}
	}

	private static String keyOf(Material material) {
		// Null parts render as "null" in the key, so two materials that both lack a spec still
		// fall into one group.
		return new StringBuilder().append(material.getCode()).append('|').append(material.getName()).append('|')
				.append(material.getMspec()).append('|').append(material.getCalcUnit()).append('|')
				.append(material.getMarketPrice()).toString();
	}

	public void buildCombineItemList() {
		combineItems.clear();
		MaterialList materialList = getMaterialList();
		if (materialList == null) {
			return;
		}
		for (Material material : materialList.getChildrenByClass(Material.class)) {
			String key = keyOf(material);
			List<Material> same = combineItems.get(key);
			if (same == null) {
				same = new ArrayList<Material>();
				combineItems.put(key, same);
			}
			same.add(material);
		}
	}

	public void combineCheckMate() {
		MaterialList materialList = getMaterialList();
		if (materialList == null) {
			return;
		}
		Map<Material, Material> replaced = new LinkedHashMap<Material, Material>();
		for (List<Material> same : combineItems.values()) {
			for (int i = 1; i < same.size(); i++) {
				// Example: a group [A, B, C] maps B to A and C to A; a group of one adds nothing.
				replaced.put(same.get(i), same.get(0));
			}
		}
		if (replaced.isEmpty()) {
			return;
		}
		for (Content content : project.getChildrenByClass(Content.class)) {
			Material target = replaced.get(content.getMaterial());
			if (target != null) {
				content.setMaterial(target);
			}
		}
		// Duplicates are deleted only after every content has been repointed, so no content is
		// left referring to a removed material.
		for (Material material : replaced.keySet()) {
			materialList.delete(material);
		}
	}
}
