/*
 * Renames material codes in a project according to a bundled text file of "old=new" lines, then
 * carries the renames into everything that refers to those materials. The constructor fills
 * updateMateMapping from that file, and updateProject reads it throughout. handleMaterialList
 * renames each matching material, moves it to the position of its new code and records old full
 * code to new full code. handleQuotas then uses that record, together with the file mapping, to
 * rewrite bracketed references in adjustment expressions. It also renames codes in quota mementos
 * and copies the renamed code and subCode from each content's material.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.ContentMemento;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustList;
import com.drametia.atom.cost.business.listing.QuotaMemento;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Updater for file version 1.23; the mapping is read once per instance, so a changed mapping file
 * is only seen by a new instance or by calling loadUpdateMap again, which adds to or overwrites
 * existing entries.
 */
public class FileV1_23Updater extends AbstractUpdater {

	//更新的工料文件分隔符
	private static final String SPLIT_TOKEN = "=";
	//更新的工料文件名称
	private static final String MAPPING_FILE = "updatemates.txt";
	//版本号
	private static final String VERSION = "1.23";

	//替换的工料号互补映射清单
	private Map<String, String> updateMateMapping = new HashMap<>();

	/**
	 * Used only by getNewMateCode to look up the library number of a renamed material in the
	 * project's material library.
	 */
	private IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);

	/**
	 * Matches one bracketed reference with no nested brackets; group 1 is the inner text, for
	 * example "[ABCD_1]" gives "ABCD_1".
	 */
	private Pattern materialAdjustPattern = Pattern.compile("\\[([^\\[\\]]+)\\]");

	public FileV1_23Updater() {
		super(VERSION);
		// Loading here makes the mapping ready before any call to updateProject; if an IOException
		// occurs, the lines read so far stay in the map.
		loadUpdateMap();
	}

	/**
	 * 更新工程文件内容
	 *
	 * @param project 更新的工程对象
	 * @param withProcess 是否更新的同时返回进度事件
	 */
	@Override
	public void updateProject(Project project, boolean withProcess) {
		//更新定额和单价构成的工料编码
		MaterialList list = project.getMaterialList();
		// Without materials nothing is renamed, so quotas are left untouched too, including
		// memento codes and expressions that the file mapping alone could have changed.
		if (list == null || !list.hasChildren()) {
			return;
		}
		//1.更新项目指定的材机库代码
		MateDest dest = MateDestUtil.getMateDestFrom(project);

		//2. 按照工料调整码列表修改索引，并修改对应的code、subCode, 同时更新替换的调整代码
		Map<String, String> codeAdjustMap = handleMaterialList(list, dest);

		// Must run after handleMaterialList: handleContents copies the already renamed code and
		// subCode from each material, and handleAdjust needs the old-to-new full code map built
		// there.
		handleQuotas(project, codeAdjustMap);
	}


	/**
	 * 处理各个定额中的内容
	 * @param project
	 * @param codeAdjustMap
	 */
	private void handleQuotas(Project project, Map<String, String> codeAdjustMap) {
		Class[] types = new Class[]{Quota.class};
		List<BaseItem> children = project.getChildItemByClass(types, types);
		if (CollectionUtil.isEmpty(children)) {
			return;
		}

		for (BaseItem child : children) {
			if (!(child instanceof Quota)) {
				continue;
			}
			Quota quota = (Quota) child;

			if (quota.hasAdjusts()) {
				handleAdjust(quota, codeAdjustMap);
			}

			QuotaMemento memento = quota.getQuotaMemoto();
			if (memento != null) {
				handleMemento(memento);
			}

			// 解决定额中的内容编码
			if (quota.hasChildren()) {
				// Contents take code and subCode straight from their linked material, so they
				// follow the renames made earlier; a content with no material keeps its codes.
				handleContents(quota);
			}
		}
	}

	private void handleContents(Quota quota) {
		List<BaseItem> children = quota.getChildren();
		for (BaseItem child : children) {
			if (!(child instanceof Content)) {
				continue;
			}
			Content content = (Content) child;
			Material material = content.getMaterial();
			if (material == null) {
				continue;
			}
			content.setCode(material.getCode());
			content.setSubCode(material.getSubCode());
		}
	}


	/**
	 * 替换对应变更工料的工料编号
	 * @param memento
	 */
	private void handleMemento(QuotaMemento memento) {
		List<ContentMemento> list = memento.getContentMementoList();
		if (CollectionUtil.isEmpty(list)) {
			return;
		}
		for (ContentMemento cm : list) {
			String code = cm.getCode();
			// Memento entries are matched on the plain code only and get the mapped code without
			// any subCode handling, so "A" becomes "B" under A=B.
			if(!updateMateMapping.containsKey(code)){
				continue;
			}
			String newCode = updateMateMapping.get(code);
			cm.setCode(newCode);
		}
	}


	/**
	 * Called only when the quota reports adjusts; every expression is written back, even when
	 * handleExprs returns it unchanged.
	 */
	private void handleAdjust(Quota quota, Map<String,String> codeAdjustMap) {
		QuotaAdjustList list = quota.getQuotaAdjustList();
		List<QuotaAdjust> adjList = list.getAdjList();
		for (QuotaAdjust quotaAdjust : adjList) {
			String adjExpr = quotaAdjust.getAdjExpr();
			String newExpr = handleExprs(adjExpr, codeAdjustMap);
			quotaAdjust.setAdjExpr(newExpr);
		}
	}

	/**
	 * 处理所有表达式解析
	 * @param adjExpr
	 * @return
	 */
	private String handleExprs(String adjExpr, Map<String, String> codeAdjustMap) {
		// Expressions with no '[' hold no material reference and are returned as they are. Others
		// are split on ';', each part is rewritten on its own and the parts are rejoined with ';'.
		// Because String.split drops trailing empty parts, a trailing ';' is not kept.
		if(!adjExpr.contains("[")){
			return adjExpr;
		}
		String[] exprs = adjExpr.split(";");
		List<String> list = new ArrayList<String>(exprs.length);
		for (String expr : exprs) {
			list.add(handleExpr(expr, codeAdjustMap));
		}

		return StringUtil.join(list, ";");
	}

	/**
	 * 处理其中的工料号，如[ABCD_1]
	 * @param codeAdjustMap
	 * @param expr
	 * @param pattern
	 * @return
	 */
	private String changeCode(Map<String, String> codeAdjustMap, String expr, Pattern pattern) {
		// Uses the appendReplacement/appendTail loop, so text outside the brackets is copied
		// unchanged and each match is replaced in order. quoteReplacement keeps '$' or '\' in a
		// code from being read as group syntax. groups holds group 0 (the whole match) and group
		// 1.
		Matcher matcher = pattern.matcher(expr);
		if ((matcher.find())) {
			StringBuffer sb = new StringBuffer(expr.length() + 16);
			do {
				int count = matcher.groupCount();
				List<String> groups = new ArrayList<String>();
				for (int i = 0; i <= count; i++) {
					groups.add(matcher.group(i));
				}
				//1.获取原来的编号，并走map替换查询一下
				String replacement = getReplaceMent(codeAdjustMap, groups);
				matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
			} while (matcher.find());
			matcher.appendTail(sb);
			return sb.toString();
		}
		return expr;
	}


	/**
	 * 获取对应的替换值
	 * @param codeAdjustMap
	 * @param groups
	 * @return
	 */
	private String getReplaceMent(Map<String, String> codeAdjustMap, List<String> groups) {
		// The inner text is split on "_": "ABCD_1" gives code "ABCD" and subCode "1". Without "_",
		// subCode stays null and only the bare code is used. Any parts after the second are
		// ignored.
		String fullCode = groups.get(1);
		String[] codes = fullCode.split("_");
		String code = codes[0];
		String subCode = null;
		if (codes.length > 1) {
			subCode = codes[1];
		}

		//不在映射中则说明不用更新
		String newCode = fullCode;
		// A full code found in codeAdjustMap takes the regenerated full code of its material.
		// Otherwise a code found in the file mapping is renamed and keeps its subCode. For example,
		// with A=B, "A_1" becomes "B_1".
		if(codeAdjustMap.containsKey(fullCode)){
			newCode = codeAdjustMap.get(fullCode);
		} else if(updateMateMapping.containsKey(code)){
			newCode = updateMateMapping.get(code);
			if(subCode!=null){
				newCode = newCode + "_" + subCode;
			}
		}

		// The brackets are restored because the whole match, brackets included, is what gets
		// replaced.
		return "[" + newCode + "]";
	}


	/**
	 * 处理表达式，只处理以[开头的工料调整表达式
	 *
	 * @param expr       原来的工料调整表达式
	 * @param codeAdjustMap 工料调整的编号替换结果
	 * @return
	 */
	private String handleExpr(String expr, Map<String, String> codeAdjustMap) {
		// expr must be non-empty, since its first character is read at once; only parts starting
		// with '[' are treated as material adjustments.
		char adjType = expr.charAt(0);
		if (adjType != '[') {
			return expr;
		}
		return changeCode(codeAdjustMap, expr, materialAdjustPattern);
	}




	/**
	 * 对工料表的工料列表进行处理，并对工料表进行排序操作
	 *
	 * @param list
	 * @return
	 */
	private Map<String, String> handleMaterialList(MaterialList list, MateDest dest) {
		// Matching materials are gathered first and renamed in a second pass, so the list moves
		// done by handleMaterialCode do not happen while the children are being iterated.
		List<BaseItem> children = list.getChildren();

		//需要调整的工料项内容
		List<Material> updates = new ArrayList<>();

		for (BaseItem child : children) {
			if (!(child instanceof Material)) {
				continue;
			}
			Material material = (Material) child;
			String code = material.getCode();
			if (!updateMateMapping.containsKey(code)) {
				continue;
			}
			updates.add(material);
		}

		Map<String, String/*原来工料编号 --> 新工料编号的对应*/> codeAdjustMap = new HashMap<>();
		//处理工料的编码问题,开始排序
		for (Material material : updates) {
			handleMaterialCode(list, codeAdjustMap, material, dest);
		}

		//再次处理排序对工料进行真正的重新排序
		list.sort();
		return codeAdjustMap;
	}


	/**
	 * 处理工料列表中项
	 *
	 * @param list
	 * @param material
	 */
	private void handleMaterialCode(MaterialList list, Map<String, String> codeAdjustMap, Material material,
			MateDest dest) {
		//进行工料调差规则
		//1.确定原来的code
		String origFullCode = getFullCode(material);
	 	//2.确定要更新的新的code是否存在
		String code = material.getCode();
		// Never null here, because the material was chosen only when its code is a key of the
		// mapping.
		String newCode = updateMateMapping.get(code);

		// This is the current position, read before the code changes, because the lookup is by the
		// old code and subCode.
		int curIndex = list.getMatchCodeIndex(material.getCode(), material.getSubCode());
		String subCode = list.genSubCode(newCode);
		int index = list.getMatchCodeIndex(newCode, subCode);
		// A non-negative result means an item with the new code and subCode already exists, and
		// the material goes just after it. A negative result is decoded as -(insertion point) - 1,
		// so -6 gives position 5.
		if (index > -1) {
			index++;
		} else {
			index = -index - 1;
		}

		// Removing the item from curIndex shifts every later position down by one. For example,
		// with curIndex 2 and a computed target of 6, the material ends at 5.
		if (index > curIndex) {
			//中间移动，调整位置坐标
			index--;
		}

		material.setCode(newCode);
		material.setSubCode(subCode);
		list.move(curIndex, index);

		//3.确定新的工料库编号
		String newMateCode = getNewMateCode(dest, newCode);
		// The library number is replaced only when the library has an entry for the new code;
		// otherwise the old mateCode stays.
		if(!StringUtil.isStringEmptyOrNull(newMateCode)){
			material.setMateCode(newMateCode);
		}

		//4.记录调差代号
		codeAdjustMap.put(origFullCode, getFullCode(material));
	}

	private String getFullCode(Material material) {
		return material.getCode() + "_" + material.getSubCode();
	}

	/**
	 * 从工料库中找到对应的代码
	 * @param dest
	 * @param newCode
	 */
	private String getNewMateCode(MateDest dest, String newCode) {
		// When several library entries match, the first one's number is used.
		List<MaterialDataModel> models = materialService.queryMaterialsByCode(newCode, dest);
		if(CollectionUtil.isEmpty(models)){
			return null;
		}
		return models.get(0).getMateNumber();
	}

	/**
	 * 加载要替换的工料
	 */
	public void loadUpdateMap() {

		// Each line is trimmed and kept only if it contains '='. The text before the first '=' is
		// the old code and the text after it is the new one; anything after a second '=' is
		// ignored. A later line with the same old code overwrites an earlier one. The reader uses
		// the platform default charset.
		InputStream is = null;
		try {
			is = ResourceManager.getFileAsInputStream(getClass(), MAPPING_FILE);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.contains(SPLIT_TOKEN)) {
					//说明不是有效内容
					continue;
				}
				String[] codes = line.split(SPLIT_TOKEN);
				updateMateMapping.put(codes[0], codes[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the underlying stream here also releases the reader wrapped around it.
			IOUtil.close(is);
		}
	}


}
