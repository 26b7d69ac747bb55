/*
 * Works on the groups of materials keyed by number that it is given at construction, and ignores
 * groups of one throughout. genSameCodeProblemListings finds, in each group, the first material
 * that some content uses. It then emits one ProblemListing for each content of every later used
 * material. dealProblemListings relinks the checked rows. dealNoRefSameCodeMate then deletes each
 * duplicate that no content uses and gives each still-used duplicate a new sub-code. That order
 * matters: a material whose users were all merged away has no users left, so it is deleted rather
 * than renumbered.
 */
package com.drametia.atom.shell.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sorts out materials that share a number: unused duplicates are dropped, used ones either take
 * the first material of the number (merge) or get a new sub-code of their own.
 */
public class SameCodeMateDealer {

	private Map<String, List<Material>> mateGrps;

	public SameCodeMateDealer(Map<String, List<Material>> mateGrps) {
		this.mateGrps = mateGrps;
	}

	public ProblemListing[] genSameCodeProblemListings() {
		List<ProblemListing> problems = new ArrayList<ProblemListing>();
		for (List<Material> group : mateGrps.values()) {
			if (group.size() < 2) {
				continue;
			}
			// The project is taken from the first material's root; if that root is not a Project,
			// the whole group is skipped.
			Project project = getProject(group.get(0));
			if (project == null) {
				continue;
			}
			List<Content> contents = project.getChildrenByClass(Content.class);
			Material kept = null;
			// Example: in group [A, B, C] with A unused and B and C used, A is skipped, B becomes
			// kept, and each content of C yields a problem pointing at B.
			for (Material material : group) {
				List<Content> users = usersOf(material, contents);
				if (users.isEmpty()) {
					continue;
				}
				if (kept == null) {
					kept = material;
					continue;
				}
				for (Content content : users) {
					// The quota and listing are looked up for display and may be null.
					Quota quota = content.getOwner() instanceof Quota ? (Quota) content.getOwner() : null;
					Listing listing = quota != null && quota.getOwner() instanceof Listing ? (Listing) quota.getOwner() : null;
					problems.add(new ProblemListing(listing, quota, content, material, kept));
				}
			}
		}
		return problems.toArray(new ProblemListing[0]);
	}

	public void dealProblemListings(ProblemListing[] problems) {
		for (ProblemListing problem : problems) {
			if (problem.isMerge() && problem.getKeptMaterial() != null) {
				problem.getContent().linkMaterial(problem.getKeptMaterial());
			}
		}
	}

	public void dealNoRefSameCodeMate(Project project, MaterialList materialList) {
		List<Content> contents = project.getChildrenByClass(Content.class);
		for (List<Material> group : mateGrps.values()) {
			if (group.size() < 2) {
				continue;
			}
			Material kept = null;
			for (Material material : group) {
				// Chooses the kept material the same way as genSameCodeProblemListings, so the
				// material offered in the dialog is the one that remains. When no content uses any
				// material in the group, the first one is kept.
				if (kept == null && !usersOf(material, contents).isEmpty()) {
					kept = material;
				}
			}
			if (kept == null) {
				kept = group.get(0);
			}
			for (Material material : group) {
				if (material == kept) {
					continue;
				}
				if (usersOf(material, contents).isEmpty()) {
					materialList.delete(material);
				} else {
					material.setSubCode(materialList.genSubCode(material.getCode()));
				}
			}
		}
	}

	private static List<Content> usersOf(Material material, List<Content> contents) {
		List<Content> users = new ArrayList<Content>();
		for (Content content : contents) {
			// Compares by identity: a content counts as a user only when it holds this very
			// Material object.
			if (content.getMaterial() == material) {
				users.add(content);
			}
		}
		return users;
	}

	private static Project getProject(Material material) {
		IBaseItem root = material.getRoot();
		return root instanceof Project ? (Project) root : null;
	}

	public Map<String, List<Material>> getMateGrps() {
		return mateGrps;
	}
}
