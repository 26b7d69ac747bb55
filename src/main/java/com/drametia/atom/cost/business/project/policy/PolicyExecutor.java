/*
 * Coordinates the policy files of one project. execute applies the table and rate changes of the
 * given files through the handlers registered in CostTabAdjustHandler, which pairs a file name
 * (left) with a handle (right). It then records the applied files in lastPolicyFiles. The material
 * handlers and materialSources are never edited directly; rebuildMateHandlers always refills them
 * from lastPolicyFiles. For this reason every change to that list is followed by a rebuild and,
 * except in updateMateTypeHanlder, by updateMateInfo on the project.
 */
package com.drametia.atom.cost.business.project.policy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.drametia.atom.cost.business.project.Project;

/** Applies policy files to a project and keeps what they changed, so they can be shown, reapplied and undone. */
public class PolicyExecutor {

	public static final String XJJ2017_15 = "厦建价[2017]15号文";

	/**
	 * The project's current policy files; matching against other lists is always by name.
	 */
	private List<PolicyFile> lastPolicyFiles = new ArrayList<PolicyFile>();

	private CostTabAdjustHandler costTabAdjustHandler = new CostTabAdjustHandler();

	private ContentTypeHandler contentTypeHandler = new ContentTypeHandler();

	private MatePriceDiffPolicyHandler matePriceDiffHandler = new MatePriceDiffPolicyHandler();

	private XMMatePriceDiffPolicyHandler xmMatePriceDiffHandler = new XMMatePriceDiffPolicyHandler();

	/**
	 * Material code to source, merged from lastPolicyFiles by rebuildMateHandlers.
	 */
	private Map<String, String> materialSources = new LinkedHashMap<String, String>();

	public List<PolicyFile> getLastPolicyFiles() {
		if (lastPolicyFiles == null) {
			lastPolicyFiles = new ArrayList<PolicyFile>();
		}
		return lastPolicyFiles;
	}

	public CostTabAdjustHandler getCostTabAdjustHandler() {
		if (costTabAdjustHandler == null) {
			costTabAdjustHandler = new CostTabAdjustHandler();
		}
		return costTabAdjustHandler;
	}

	public ContentTypeHandler getContentTypeHandler() {
		if (contentTypeHandler == null) {
			contentTypeHandler = new ContentTypeHandler();
		}
		return contentTypeHandler;
	}

	public MatePriceDiffPolicyHandler getMatePriceDiffHandler() {
		if (matePriceDiffHandler == null) {
			matePriceDiffHandler = new MatePriceDiffPolicyHandler();
		}
		return matePriceDiffHandler;
	}

	public XMMatePriceDiffPolicyHandler getXMMatePriceDiffHandler() {
		if (xmMatePriceDiffHandler == null) {
			xmMatePriceDiffHandler = new XMMatePriceDiffPolicyHandler();
		}
		return xmMatePriceDiffHandler;
	}

	/** All cost table changes of the applied files together. */
	public CostTabPolicyHandler getCostTabPolicyHandler() {
		// Builds a new handler on each call, merging the adjusts of every registered
		// CostTabPolicyHandler in registration order.
		CostTabPolicyHandler result = new CostTabPolicyHandler();
		for (Object handle : handles()) {
			if (handle instanceof CostTabPolicyHandler) {
				result.getAdjusts().addAll(((CostTabPolicyHandler) handle).getAdjusts());
			}
		}
		return result;
	}

	/** All fee rate changes of the applied files together. */
	public FeeRateTypeHandler getFeeRateTypeHandle() {
		FeeRateTypeHandler result = new FeeRateTypeHandler();
		for (Object handle : handles()) {
			if (handle instanceof FeeRateTypeHandler) {
				result.getBackups().addAll(((FeeRateTypeHandler) handle).getBackups());
			}
		}
		return result;
	}

	/**
	 * Only the handles registered in CostTabAdjustHandler are gathered here; the material handlers
	 * are not among them.
	 */
	private List<IPolicyTypeHandle> handles() {
		List<IPolicyTypeHandle> result = new ArrayList<IPolicyTypeHandle>();
		for (int i = 0; i < getCostTabAdjustHandler().getPolicyHandles().size(); i++) {
			result.add(getCostTabAdjustHandler().getPolicyHandles().get(i).right());
		}
		return result;
	}

	/**
	 * Applies the table, rate and price changes of adjustFiles, takes the material data of every file and
	 * records files as the project's policy files.
	 */
	public void execute(Project project, List<PolicyFile> files, List<PolicyFile> adjustFiles) {
		if (adjustFiles != null) {
			for (PolicyFile file : adjustFiles) {
				if (file == null) {
					continue;
				}
				// Undoing the file's earlier changes first keeps a reapplied file from stacking on
				// top of itself.
				getCostTabAdjustHandler().undo(project, file.getName());
				getContentTypeHandler().buildAdjustHandler(project, file);
				// Every registered handle paired with this file's name is applied. A file with a
				// null name applies nothing.
				for (int i = 0; i < getCostTabAdjustHandler().getPolicyHandles().size(); i++) {
					if (file.getName() != null
							&& file.getName().equals(getCostTabAdjustHandler().getPolicyHandles().get(i).left())) {
						getCostTabAdjustHandler().getPolicyHandles().get(i).right().apply(project);
					}
				}
			}
		}
		// Null entries are dropped, so lastPolicyFiles never holds null.
		List<PolicyFile> applied = new ArrayList<PolicyFile>();
		if (files != null) {
			for (PolicyFile file : files) {
				if (file != null) {
					applied.add(file);
				}
			}
		}
		lastPolicyFiles = applied;
		// The rebuild must come before updateMateInfo, which reads the prices it refills.
		rebuildMateHandlers();
		getMatePriceDiffHandler().updateMateInfo(project);
		getXMMatePriceDiffHandler().updateMateInfo(project);
	}

	/** Takes back the changes of the files and drops them from the project's policy files. */
	public void undoPolicyFiles(Project project, List<PolicyFile> files) {
		if (files == null) {
			return;
		}
		// Runs before the files are removed so that the handlers still hold their prices;
		// MatePriceDiffPolicyHandler.undo only resets materials whose code still has a policy
		// price.
		getMatePriceDiffHandler().undo(project);
		getXMMatePriceDiffHandler().undo(project);
		// Entries of files must not be null, since their names are read directly.
		for (PolicyFile file : files) {
			getCostTabAdjustHandler().undo(project, file.getName());
			// Walking backwards lets remove(i) drop every file of that name without skipping the
			// next entry.
			for (int i = getLastPolicyFiles().size() - 1; i >= 0; i--) {
				String name = getLastPolicyFiles().get(i).getName();
				if (name != null && name.equals(file.getName())) {
					getLastPolicyFiles().remove(i);
				}
			}
		}
		// Materials priced by a file that remains get that file's price back here.
		rebuildMateHandlers();
		getMatePriceDiffHandler().updateMateInfo(project);
		getXMMatePriceDiffHandler().updateMateInfo(project);
	}

	/** Makes the selected files the project's policy files: drops the others, then applies the content files. */
	public void updatePolcyFiles(Project project, List<PolicyFile> selectFiles, List<PolicyFile> contentFiles) {
		// Files are collected into a separate list first, because undoPolicyFiles removes entries
		// from lastPolicyFiles. With current [A, B], selectFiles [B, C] and contentFiles [C], A is
		// undone, C's changes are applied, and lastPolicyFiles becomes [B, C].
		List<PolicyFile> dropped = new ArrayList<PolicyFile>();
		for (PolicyFile file : getLastPolicyFiles()) {
			if (!containsName(selectFiles, file.getName())) {
				dropped.add(file);
			}
		}
		undoPolicyFiles(project, dropped);
		execute(project, selectFiles, contentFiles);
	}

	/** Rebuilds the registered handlers of the files from the files themselves, without applying them. */
	public void updateCostTabAdjustHandler(Project project, List<PolicyFile> files) {
		if (files == null) {
			return;
		}
		for (PolicyFile file : files) {
			getContentTypeHandler().buildAdjustHandler(project, file);
		}
	}

	/** Applies the changes of the project's policy files again, to a cost quota just put in place. */
	public void appyToNewCostQuota(Project project) {
		getCostTabAdjustHandler().applyAll(project);
	}

	/** Takes the material sources of a file, a newer version of one of the project's files. */
	public void updateMateTypeHanlder(PolicyFile file) {
		if (file == null) {
			return;
		}
		materialSources.putAll(file.getMaterialSources());
		// Every entry with the same name is replaced. The materials themselves are not updated
		// here.
		for (int i = 0; i < getLastPolicyFiles().size(); i++) {
			if (file.getName() != null && file.getName().equals(getLastPolicyFiles().get(i).getName())) {
				getLastPolicyFiles().set(i, file);
			}
		}
		rebuildMateHandlers();
	}

	/**
	 * Clears everything and then refills it in lastPolicyFiles order. Categories are appended, so
	 * an earlier file wins in category lookups. Prices and sources are put into maps, so a later
	 * file wins: if A sets M1 to 10 and B sets it to 12, M1 gets 12.
	 */
	private void rebuildMateHandlers() {
		MatePriceDiffPolicyHandler mate = getMatePriceDiffHandler();
		XMMatePriceDiffPolicyHandler xm = getXMMatePriceDiffHandler();
		mate.getCates().clear();
		mate.getMaterialPrices().clear();
		xm.getCates().clear();
		xm.getMaterialPrices().clear();
		if (materialSources == null) {
			materialSources = new LinkedHashMap<String, String>();
		}
		materialSources.clear();
		for (PolicyFile file : getLastPolicyFiles()) {
			mate.getCates().addAll(file.getMatePriceDiffCates());
			mate.getMaterialPrices().putAll(file.getMaterialPrices());
			// The XM handler only receives categories; its price map stays empty after a rebuild.
			xm.getCates().addAll(file.getXmMatePriceDiffCates());
			materialSources.putAll(file.getMaterialSources());
		}
	}

	public String getMaterialSource(String materialCode) {
		return materialSources == null ? null : materialSources.get(materialCode);
	}

	public MatePriceDiffCate getMatePriceDiffCateByMaterialCode(String materialCode) {
		return getMatePriceDiffHandler().getCateByMaterialCode(materialCode);
	}

	public MatePriceDiffCate getXMMatePriceDiffCateByMaterialCode(String materialCode) {
		return getXMMatePriceDiffHandler().getCateByMaterialCode(materialCode);
	}

	public Double getMaterialPrice(String materialCode) {
		return getMatePriceDiffHandler().getMaterialPrice(materialCode);
	}

	/** The name of a Xiamen labour price difference category (人工价差类别) by its code. */
	public String getXMRGJCNameByCode(String code) {
		MatePriceDiffCate cate = getXMMatePriceDiffHandler().getCateByCode(code);
		// Returns an empty string, not null, when no category has the code.
		return cate == null ? "" : cate.getName();
	}

	public boolean hasPolicyFile(String name) {
		return containsName(getLastPolicyFiles(), name);
	}

	public boolean hasXJJ2017_15() {
		return hasPolicyFile(XJJ2017_15);
	}

	/** Whether an applied 2017 notice changes the labour insurance fee (劳保费, LBF). */
	public boolean has2017LBFTZ() {
		for (PolicyFile file : getLastPolicyFiles()) {
			// Matches are by prefix, so a fee code starting with LBF also counts.
			if (file.getName() != null && file.getName().contains("[2017]") && file.touchesFeeCode("LBF")) {
				return true;
			}
		}
		return false;
	}

	/** Whether an applied file changes the safety and civilised construction fee (安全文明施工费, AQWMSGF). */
	public boolean hasAQWMSGF() {
		for (PolicyFile file : getLastPolicyFiles()) {
			if (file.touchesFeeCode("AQWMSGF")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null list or name gives false. Null entries are skipped.
	 */
	private static boolean containsName(List<PolicyFile> files, String name) {
		if (files == null || name == null) {
			return false;
		}
		for (PolicyFile file : files) {
			if (file != null && name.equals(file.getName())) {
				return true;
			}
		}
		return false;
	}
}
