/*
 * Builds and parses material numbers made of a library mate code plus a zero-padded sub-code, and
 * fixes numbers in a material list. The display form joins the two directly, the XML form puts "_"
 * between them, and genMateCode reads both forms back. A per-project set records registered
 * supplementary numbers, and other helpers copy codes or types from the library onto materials.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.support.progress.IProgressTool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Material numbers: library number (mate code) plus a three-digit sub-code, their written forms, and renumbering. */
public class MateCodeUtil {

	public static final int SUB_CODE_LENGTH = 3;

	/**
	 * Weak keys let a project's entry go once nothing else references the project; every access is
	 * synchronized because all callers share this map.
	 */
	private static final Map<Project, Set<String>> EXTRA_NUMBERS = new WeakHashMap<Project, Set<String>>();

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** A sub-code padded with zeros to three digits ("1" gives "001"). */
	public static String formateSubCode(String subCode) {
		// Null or blank input is returned unchanged.
		if (isEmpty(subCode)) {
			return subCode;
		}
		String s = subCode.trim();
		StringBuilder sb = new StringBuilder();
		// Pads only up to three digits: "12" gives "012", while "1234" stays as it is.
		for (int i = s.length(); i < SUB_CODE_LENGTH; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	/** The number as shown: mate code directly followed by the sub-code. */
	public static String getDisplayCode(String mateCode, String subCode) {
		String code = mateCode == null ? "" : mateCode;
		// "0401" with sub-code "5" gives "0401005"; a blank sub-code gives the mate code alone.
		return isEmpty(subCode) ? code : code + formateSubCode(subCode);
	}

	/** The number as older XML files write it: mate code, "_" and the sub-code. */
	public static String getXmlStyleCode(String mateCode, String subCode) {
		String code = mateCode == null ? "" : mateCode;
		// The same inputs give "0401_005".
		return isEmpty(subCode) ? code : code + "_" + formateSubCode(subCode);
	}

	/** A written number turned into mate code plus sub-code: separators ";" and "_" removed. */
	public static String genMateCode(String value) {
		if (value == null) {
			return null;
		}
		// Semicolons are removed first, and only the last "_" splits, so "04_01_5" gives
		// "04_01005".
		String result = value.replace(";", "");
		int pos = result.lastIndexOf('_');
		if (pos >= 0) {
			result = result.substring(0, pos) + formateSubCode(result.substring(pos + 1));
		}
		return result;
	}

	/** Notes a supplementary number (B...) used in the project so that it is not given out again. */
	public static synchronized void registerExtraNumber(Project project, String mateCode) {
		Set<String> numbers = EXTRA_NUMBERS.get(project);
		if (numbers == null) {
			numbers = new HashSet<String>();
			EXTRA_NUMBERS.put(project, numbers);
		}
		numbers.add(mateCode);
	}

	public static synchronized boolean isExtraNumberRegistered(Project project, String mateCode) {
		Set<String> numbers = EXTRA_NUMBERS.get(project);
		return numbers != null && numbers.contains(mateCode);
	}

	/** Gives materials of older files their library number (the code) as mate code. */
	public static void convertCodeToMateCode(MaterialList list, IProgressTool progress) {
		List<BaseItem> children = list.getChildren();
		// Progress counts every child, material or not, so it ends at children.size().
		progress.startProgress(children.size());
		for (BaseItem item : children) {
			if (item instanceof Material) {
				Material material = (Material) item;
				// A material that already has a mate code keeps it.
				if (isEmpty(material.getMateCode())) {
					material.setMateCode(material.getCode());
				}
			}
			progress.updateProgress(1);
		}
	}

	/** The materials whose number (code and sub-code) an earlier material already has. */
	public static List<Material> getMateNeedsRecode(MaterialList list) {
		List<Material> result = new ArrayList<Material>();
		Set<String> seen = new HashSet<String>();
		for (BaseItem item : list.getChildren()) {
			if (!(item instanceof Material)) {
				continue;
			}
			Material material = (Material) item;
			// The first material with a display code is kept and each later duplicate is returned,
			// so three alike give two.
			if (!seen.add(material.getDispCode())) {
				result.add(material);
			}
		}
		return result;
	}

	/** Gives each of the materials the next free sub-code of its code. */
	public static void recodeMaterial(MaterialList list, List<Material> materials) {
		if (materials == null) {
			return;
		}
		for (Material material : materials) {
			// Sub-codes are handed out in list order, so the materials are renumbered in the order
			// given.
			material.setSubCode(list.genSubCode(material.getCode()));
		}
	}

	/** Takes the material type (人材机) back from the library entry with that number. */
	public static void restoreMateType(Project project, Material material, String code) {
		IMaterialService service = ServiceFactory.createService(IMaterialService.class);
		if (service == null || isEmpty(code)) {
			return;
		}
		// Searches the project's material destination and uses only the first entry found.
		List<MaterialDataModel> models = service.queryMaterialsByCode(code, MateDestUtil.getMateDestFrom(project));
		if (models == null || models.isEmpty()) {
			return;
		}
		MaterialDataModel model = models.get(0);
		// Each field is overwritten only when the library value is not blank.
		if (!isEmpty(model.getRCJType())) {
			material.setRCJType(model.getRCJType());
		}
		if (!isEmpty(model.getType())) {
			material.setType(model.getType());
		}
	}
}
