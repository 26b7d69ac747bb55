/*
 * Builds an undoable command that copies tender-document values (name, features, unit, quantity,
 * main flag, code) onto listing or quota cost items by calling their setters through reflection.
 * The constructor reads each comparison model's result label, snapshots the cost item's current
 * values into undoMap and the tender values into doMap. Both maps are keyed by the setter Method
 * and hold (item, argument array) pairs. execute replays doMap and undo replays undoMap, each in
 * key insertion order, and each then reports one progress step. Undo values are captured when the
 * command is built, so undo restores the state the items had at that moment.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.command.IProgressCommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 清单/定额引用招标文件属性的可撤销命令
 * 按属性修改方法记录修改后和修改前的值，用于执行和撤销
 */
public class CiteZBPropertyCommand extends UndoableCommand implements IProgressCommand {
	private IProgressTool progressTool;
	/**
	 * Setter calls made by execute: each reflected setter maps to the items it is applied to and
	 * the argument array for each; LinkedHashMap keeps setters in first-registration order, so for
	 * a unit change every setCalcUnit call runs before any recalcQty call.
	 */
	private Map<Method, Tuples<CostItem, Object[]>> doMap = new LinkedHashMap<Method, Tuples<CostItem, Object[]>>();
	/**
	 * Same shape as doMap but holding each item's values read before the change, replayed by undo.
	 */
	private Map<Method, Tuples<CostItem, Object[]>> undoMap = new LinkedHashMap<Method, Tuples<CostItem, Object[]>>();
	/**
	 * Ends up reflecting only the last listing or quota model handled in the constructor; it
	 * selects the description text.
	 */
	private boolean isListing = true;
	private String description;
	private boolean isBid = false;//是否是清标
	/**
	 * Separators used when joining a listing's features for comparison: "//" in bid-clearing mode,
	 * a newline otherwise; the same strings are used when splitting tender feature text back into
	 * a list.
	 */
	private final static String FEATURE_BID_SEP = "//";
	private final static String FEATURE_TB_SEP = "\n";

	/**
	 * 构造函数
	 * 
	 * @param models 调整的数据模型
	 * @param progressTool 执行工具
	 * @param isBid 是否是清标
	 */
	public CiteZBPropertyCommand(List<CheckZBDataModel> models, IProgressTool progressTool, boolean isBid) {
		this.progressTool = progressTool;
		this.isBid = isBid;
		// Models that are neither listing nor quota models are skipped and record nothing.
		for (CheckZBDataModel checkZBDataModel : models) {
			if (checkZBDataModel instanceof CheckListingModel) {
				CheckListingModel model = (CheckListingModel) checkZBDataModel;
				CostItem costItem = model.getListing();
				addTuple(model, costItem);
				isListing = true;
			} else if (checkZBDataModel instanceof CheckQuotaModel) {
				CheckQuotaModel model = (CheckQuotaModel) checkZBDataModel;
				CostItem costItem = model.getQuota();
				addTuple(model, costItem);
				isListing = false;
			}
		}
		// With an empty model list isListing keeps its initial true, so the listing text is used;
		// with mixed models the last one decides.
		description = isListing ? "清单引用招标文件属性" : "定额引用招标文件属性";
	}

	/**
	 * 构造处理任务
	 * 
	 * @param model 清单或定额比较数据
	 * @param costItem 清单或定额数据
	 */
	private void addTuple(CheckZBDataModel model, CostItem costItem) {
		String result = model.getResult();
		// Both steps only read values, so the undo snapshot comes from the item as it is now,
		// before any recorded setter is called.
		setUndoTuples(model, result, costItem);
		setDoTuples(model, result, costItem);
	}

	/**
	 * 设置调整到位置处理任务
	 * 
	 * @param model 清单或定额比较数据
	 * @param result 显示值
	 * @param costItem 清单或定额数据
	 */
	private void setDoTuples(CheckZBDataModel model, String result, CostItem costItem) {
		// Each result label maps to one or two setter calls and an unknown label records nothing;
		// for 名称(含特征) the name and the feature list are recorded separately and only when each
		// differs.
		if ("名称".equals(result)) {
			loadDoTuple(result,model,costItem, "setName", String.class, Boolean.class);
		} else if ("名称(含特征)".equals(result)) {
			if (diffiName(model)) {
				// result is reassigned so getProperty takes the plain-name branch and returns
				// {name, true} rather than a feature list.
				result = "名称";
				loadDoTuple(result, model, costItem, "setName", String.class, Boolean.class);
			}
			if (diffiFeatures(model)) {
				result = "名称(含特征)";
				loadDoTuple(result, model, costItem, "setFeatures", List.class, Boolean.class);
			}

		} else if ("单位".equals(result)) {
			loadDoTuple(result,model,costItem, "setCalcUnit", String.class, Boolean.class);
			// recalcQty is registered after setCalcUnit, so it runs once the new unit is in place;
			// its argument array is empty.
			loadDoTuple(result, model, costItem, "recalcQty");
		} else if ("工程量".equals(result)) {
			loadDoTuple(result,model, costItem, "setQtyExpr", String.class, Boolean.class);
			// The sum ratio is reset to 1 together with the new quantity expression; see
			// getProperty.
			loadDoTuple(result,model,costItem, "setQtySumRatio", Double.class);
		} else if ("主要".equals(result)) {
			loadDoTuple(result,model, costItem, "setMainCtrlItem", Boolean.class);
		} else if("编码".equals(result)) {
			loadDoTuple(result, model, costItem, "setDispCode", String.class);
		}
	}

	/**
	 * 加载需要执行的处理任务的数据
	 * 
	 * @param result 显示值
	 * @param model 清单计算数据
	 * @param costItem 清单或定额数据
	 * @param methodName 属性方法名称
	 * @param args 调用属性修改方法的参数的类型
	 */
	private void loadDoTuple(String result,CheckZBDataModel model,CostItem costItem,String methodName,Class<?>... args) {
		// The setter is looked up on the item's runtime class, so listings and quotas get separate
		// keys even for the same setter name; any model that is not a listing model is treated as
		// a quota model here.
		Tuples<CostItem, Object[]> tuples = getDoTuplesByMethod(costItem.getClass(), methodName, args);
		if (model instanceof CheckListingModel) 
			tuples.add(costItem, getProperty(result,methodName,((CheckListingModel)model).getListingData()));
		else
			tuples.add(costItem, getProperty(result,methodName,((CheckQuotaModel)model).getQuotaData()));
	}

	/**
	 * 得到需要调整的属性的方法
	 * @param clz
	 * @param methodName
	 * @param args
	 * @return
	 */
	private Tuples<CostItem, Object[]> getDoTuplesByMethod(Class<? extends CostItem> clz, String methodName, Class<?>... args) {
		// Each distinct Method gets one Tuples bucket, created on first use; later items for the
		// same setter append to it.
		Method method = getMethod(clz, methodName, args);
		Tuples<CostItem, Object[]> tuples = doMap.get(method);
		if (tuples == null) {
			tuples = Tuples.create();
			doMap.put(method, tuples);
		}
		return tuples;
	}

	/**
	 * 按名称获取相应的属性数据
	 * 
	 * @param result 显示值
	 * @param methodName 属性方法名称
	 * @param listingData 清单或定额比较数据
	 * @return Object数组
	 */
	private Object[] getProperty(String result,String methodName,CheckZBListingData listingData) {
		// The returned array must match the setter's parameters: setters taking (value, Boolean)
		// get true as the second argument. Example: label 单位 with setCalcUnit gives {unit, true},
		// with recalcQty gives {}. A label and method pair not listed falls through to an empty
		// array.
		if ("名称".equals(result)) {
			return new Object[] {listingData.getName(),true};
		} else if ("名称(含特征)".equals(result)) {
			// The feature text is split into a list according to isBid; see genFeatures.
			return new Object[] {genFeatures(listingData.getFeature()),true};
		} else if ("单位".equals(result)) {
			if (StringUtil.sameStr("setCalcUnit", methodName)) {
				return new Object[] {listingData.getUnit(),true};
			} else if (StringUtil.sameStr("recalcQty", methodName)) {
				return new Object[] {};
			}

		} else if ("工程量".equals(result)) {
			if (StringUtil.sameStr("setQtyExpr", methodName)) {
				return new Object[] {listingData.getQty(),true};
			} else if (StringUtil.sameStr("setQtySumRatio", methodName)) {
				return new Object[] {1d};
			}
		} else if ("主要".equals(result)) {
			return new Object[] {listingData.isMain()};
		} else if("编码".equals(result)) {
			return new Object[] {listingData.getCode()};
		}
		return new Object[] {};
	}

	/**
	 * 按名称获取相应的属性数据
	 * 
	 * @param result 显示值
	 * @param methodName 属性方法名称
	 * @param quotaData 清单或定额比较数据
	 * @return Object数组
	 */
	private Object[] getProperty(String result,String methodName,CheckZBData quotaData) {
		// Quota data handle only name, unit and quantity; any other label yields an empty array.
		if ("名称".equals(result)) {
			return new Object[] {quotaData.getName(),true};
		} else if ("单位".equals(result)) {
			if (StringUtil.sameStr("setCalcUnit", methodName)) {
				return new Object[] {quotaData.getUnit(),true};
			} else if (StringUtil.sameStr("recalcQty", methodName)) {
				return new Object[] {};
			}

		} else if ("工程量".equals(result)) {
			if (StringUtil.sameStr("setQtyExpr", methodName)) {
				return new Object[] {quotaData.getQty(),true};
			} else if (StringUtil.sameStr("setQtySumRatio", methodName)) {
				return new Object[] {1d};
			}
		}
		return new Object[] {};
	}

	/**
	 * 设置调整属性之前到位置处理任务
	 * 
	 * @param model 清单或定额比较数据
	 * @param result 显示值
	 * @param costItem 清单或定额数据
	 */
	private void setUndoTuples(CheckZBDataModel model, String result, CostItem costItem) {
		// Mirrors setDoTuples with the same labels and setters, so each recorded change has a
		// restoring call; values come from the cost item itself.
		if ("名称".equals(result)) {
			loadUndoTuple(result, costItem, "setName", String.class, Boolean.class);
		} else if ("名称(含特征)".equals(result)) {
			// Here the tender name is compared with the item's display name.
			if (diffiDispName(model)) {
				result = "名称";
				loadUndoTuple(result, costItem, "setName", String.class, Boolean.class);
			}
			if (diffiFeatures(model)) {
				result = "名称(含特征)";
				loadUndoTuple(result, costItem, "setFeatures", List.class, Boolean.class);
			}

		} else if ("单位".equals(result)) {
			loadUndoTuple(result, costItem, "setCalcUnit", String.class, Boolean.class);
			loadUndoTuple(result, costItem, "recalcQty");
		} else if ("工程量".equals(result)) {
			loadUndoTuple(result, costItem, "setQtyExpr", String.class, Boolean.class);
			loadUndoTuple(result, costItem, "setQtySumRatio", Double.class);
		} else if ("主要".equals(result)) {
			loadUndoTuple(result, costItem, "setMainCtrlItem", Boolean.class);
		} else if ("编码".equals(result)) {
			loadUndoTuple(result, costItem, "setDispCode", String.class);
		}
	}

	/**
	 * 加载需要执行的处理任务的数据
	 * 
	 * @param result 显示值
	 * @param costItem 清单或定额数据
	 * @param methodName 属性方法名称
	 * @param args 调用属性修改方法的参数的类型
	 */
	private void loadUndoTuple(String result, CostItem costItem, String methodName, Class<?>... args) {
		// Current values are read from the item, choosing the Listing or Quota overload by runtime
		// type; any item that is not a Listing is cast to Quota.
		Tuples<CostItem, Object[]> tuples = getUndoTuplesByMethod(costItem.getClass(), methodName, args);
		if (costItem instanceof Listing)
			tuples.add(costItem, getProperty(result, methodName, (Listing) costItem));
		else
			tuples.add(costItem, getProperty(result, methodName, (Quota) costItem));
	}

	/**
	 * 得到需要调整的属性的方法
	 * 
	 * @param clz
	 * @param methodName
	 * @param args
	 * @return
	 */
	private Tuples<CostItem, Object[]> getUndoTuplesByMethod(Class<? extends CostItem> clz, String methodName, Class<?>... args) {
		Method method = getMethod(clz, methodName, args);
		Tuples<CostItem, Object[]> tuples = undoMap.get(method);
		if (tuples == null) {
			tuples = Tuples.create();
			undoMap.put(method, tuples);
		}
		return tuples;
	}

	/**
	 * 按名称获取相应的属性数据
	 * 
	 * @param result 显示值
	 * @param methodName 属性方法名称
	 * @param listing 清单数据
	 * @return Object数组
	 */
	private Object[] getProperty(String result, String methodName, Listing listing) {
		
		// 编码 is checked first and reads the listing's display code.
		if("编码".equals(result)){
			return new Object[] {listing.getDispCode()};
		}
		else if ("名称".equals(result)) {
			return new Object[] { listing.getName(), true };
		} else if ("名称(含特征)".equals(result)) {
			return new Object[] { genFeatures(listing.getFeature()), true };
		} else if ("单位".equals(result)) {
			if (StringUtil.sameStr("setCalcUnit", methodName)) {
				return new Object[] { listing.getCalcUnit(), true };
			} else if (StringUtil.sameStr("recalcQty", methodName)) {
				return new Object[] {};
			}

		} else if ("工程量".equals(result)) {
			// For 工程量 the ratio setter gets the stored ratio and any other setter gets the
			// expression string with true, so setQtyExpr puts back the original expression text.
			if (StringUtil.sameStr("setQtySumRatio", methodName)) {
				return new Object[] { listing.getQtySumRatio() };
			}
			return new Object[] { listing.getQtyExprStr(), true };
		} else if ("主要".equals(result)) {
			return new Object[] { listing.isMainCtrlItem() };
		}
		return new Object[] {};
	}

	/**
	 * 按名称获取相应的属性数据
	 * 
	 * @param result 显示值
	 * @param methodName 属性方法名称
	 * @param quota 定额数据
	 * @return Object数组
	 */
	private Object[] getProperty(String result, String methodName, Quota quota) {
		
		// 编码 reads the quota's code; features and the main flag are not handled for quotas.
		if("编码".equals(result)){
			return new Object[] {quota.getCode()};
		}
		else if ("名称".equals(result)) {
			return new Object[] { quota.getName(), true };
		} else if ("单位".equals(result)) {
			if (StringUtil.sameStr("setCalcUnit", methodName)) {
				return new Object[] { quota.getCalcUnit(), true };
			} else if (StringUtil.sameStr("recalcQty", methodName)) {
				return new Object[] {};
			}

		} else if ("工程量".equals(result)) {
			if (StringUtil.sameStr("setQtySumRatio", methodName)) {
				return new Object[] { quota.getQtySumRatio() };
			}
			return new Object[] { quota.getQtyExprStr(), true };
		} 
		return new Object[] {};
	}

	/**
	 * 清单/定额比较的(含特征)前的名称是否存在变更
	 * @param model 原始数据
	 * @return true-变更 false-不变更
	 */
	private boolean diffiName(CheckZBDataModel model) {
		// Casts to CheckListingModel, so it applies only to listing models; it compares the tender
		// name with the listing's getName.
		CheckListingModel listingModel=(CheckListingModel)model;
		Listing listing=listingModel.getListing();
		CheckZBListingData checkdata = listingModel.getListingData();
		return !checkdata.getName().equals(listing.getName());
	}

	/**
	 * Same check as diffiName but against the listing's display name.
	 */
	private boolean diffiDispName(CheckZBDataModel model) {
		CheckListingModel listingModel = (CheckListingModel) model;
		Listing listing = listingModel.getListing();
		CheckZBListingData checkdata = listingModel.getListingData();
		return !checkdata.getName().equals(listing.getDispName());
	}

	@Override
	public String getRedoTaskName() {
		return "引用招标文件属性中…";
	}

	@Override
	public int getRedoWorkCount() {
		// Sums the recorded pairs of every setter in undoMap; e.g. two items changed by unit give
		// 2 for setCalcUnit plus 2 for recalcQty, 4 in all.
		int count = 0;
		Set<Method> keys = undoMap.keySet();
		Iterator<Method> it = keys.iterator();
		while (it.hasNext()) {
			Method key = it.next();
			Tuples<CostItem, Object[]> tuples = undoMap.get(key);
			count += tuples.size();
		}
		return count;
	}

	@Override
	public String getUndoTaskName() {
		return "撤销引用招标文件属性中…";
	}

	@Override
	public int getUndoWorkCount() {
		// Same count as getRedoWorkCount, also read from undoMap.
		int count = 0;
		Set<Method> keys = undoMap.keySet();
		Iterator<Method> it = keys.iterator();
		while (it.hasNext()) {
			Method key = it.next();
			Tuples<CostItem, Object[]> tuples = undoMap.get(key);
			count += tuples.size();
		}
		return count;
	}

	@Override
	public void setProgressTool(IProgressTool tool) {
		progressTool = tool;
	}

	@Override
	public Result execute() {
		// Returns ok once every recorded call has been made.
		doCiteZBProperty();
		return Result.ok();
	}

	/**
	 *  执行处理任务
	 */
	private void doCiteZBProperty() {
		// Setters run grouped by Method in insertion order, and within a setter in item order;
		// each call passes the argument array recorded for that item.
		Set<Method> keys = doMap.keySet();
		Iterator<Method> methods = keys.iterator();
		while (methods.hasNext()) {
			Method method = methods.next();
			Tuples<CostItem, Object[]> tuples = doMap.get(method);
			for (Iterator iterator = tuples.iterator(); iterator.hasNext();) {
				Tuple<CostItem, Object[]> tuple = (Tuple<CostItem, Object[]>) iterator.next();
				CostItem costItem = tuple.left();
				ClassUtil.invokeMethod(costItem, method, tuple.right());
			}
		}
		// Progress advances by one step after all calls, whatever work count was reported.
		progressTool.updateProgress(1);
	}

	/**
	 * 清单/定额比较的(含特征)后的内容是否存在变更
	 * @param model 原始数据
	 * @return true-变更 false-不变更
	 */
	private boolean diffiFeatures(CheckZBDataModel model) {
		// Quota models carry no features, so they never report a feature change.
		if (model instanceof CheckListingModel) {
			CheckListingModel listingModel = (CheckListingModel) model;
			Listing listing = listingModel.getListing();
			CheckZBListingData listingData = listingModel.getListingData();
			return diffiFeatures(listing,listingData);
		}
		return false;
	}

	/**
	 * 清单和招标文件的清单特征是否存在变更
	 * @param listing 清单数据
	 * @param listingData 招标文件清单数据
	 * @return true-变更 false-不变更
	 */
	private boolean diffiFeatures(Listing listing, CheckZBListingData listingData) {
		// The listing's features are joined with the mode's separator and compared as text with
		// the tender feature string; e.g. in bid mode [a, b] gives a//b, which equals tender text
		// a//b, so no change is reported.
		String listingfeature = getListingFeature(listing,isBid);
		String datafeature = listingData.getFeature();
		String xmlfeature = StringUtil.getStringWhetherNull(datafeature);
		if (listingfeature == null) {
			if (xmlfeature != null && !xmlfeature.equals("")) {
				return true;
			}
		} else if (!listingfeature.equals(xmlfeature)) {
			return true;
		}
		return false;
	}

	/**
	 * 从清单上获取特征的字符串
	 * @param listing 清单数据
	 * @param isBid 是否是清标
	 * @return 特征字符串
	 */
	private String getListingFeature(Listing listing,boolean isBid) {
		List<String> featureList = listing.getFeatures();
		if (CollectionUtil.isEmpty(featureList))
			return "";
		// 清标时特征以//分隔，招标时以换行分隔
		String sep = isBid ? FEATURE_BID_SEP : FEATURE_TB_SEP;
		StringBuilder result = new StringBuilder();
		for (String feature : featureList) {
			result.append(feature).append(sep);
		}
		// Removes the separator appended after the last feature; the empty-list return above
		// guarantees at least one separator is present here.
		result.delete(result.length() - sep.length(), result.length());
		return result.toString();
	}

	/**
	 * 去掉清标特征字符串中的//分隔符
	 * @param features 特征字符串
	 * @return 去掉分隔符后的特征字符串
	 */
	private String getBidFeature(String features) {
		if(StringUtil.isStringEmptyOrNull(features))
			return "";
		String token = "//";
		String[] split = features.trim().split(token);
		String result = "";
		for (String feature : split) {
			result += feature.trim();
		}
		return result;
	}

	/**
	 * 去掉招标特征字符串中的换行
	 * @param features 特征字符串
	 * @return 去掉换行后的特征字符串
	 */
	private String getZBFeature(String features) {
		if(StringUtil.isStringEmptyOrNull(features))
			return "";
		String zbfeature = features.trim();
		String token = "\r\n";
		if (!zbfeature.contains(token)) {
			token = "\n";
		}
		zbfeature = zbfeature.replaceAll(token, "");
		return zbfeature;
	}

	/**
	 * 按是否是清标将特征字符串拆分为特征列表
	 * @param feature 特征字符串
	 * @return 特征字符串列表
	 */
	private List<String> genFeatures(String feature) {
		// Null or empty text gives null, which is then passed to setFeatures as the new feature
		// list.
		if (isBid)
			return genBidFeature(feature);
		else
			return genZBFeature(feature);
	}

	/**
	 * 将招标的特征转为特征字符串数组
	 * @param feature 招标特征
	 * @return 招标使用的特征字符串数组
	 */
	private List<String> genZBFeature(String feature) {
		if(StringUtil.isStringEmptyOrNull(feature))
			return null;
		// Windows line breaks are used if any appear, otherwise plain newlines; e.g. a\r\nb gives
		// [a, b]. String.split drops trailing empty entries, so a final line break adds nothing.
		String token = "\r\n";
		if (!feature.contains(token)) {
			token = "\n";
		}
		String[] split = feature.split(token);
		return CollectionUtil.asList(split);
	}

	/**
	 * 生成清标的特征字符串数组
	 * @param feature 特征
	 * @return 特征字符串数组
	 */
	private List<String> genBidFeature(String feature) {
		if(StringUtil.isStringEmptyOrNull(feature))
			return null;
		String token = "//";
		String[] split = feature.split(token);
		List<String> features = CollectionUtil.asList(split);
		// String.split drops trailing empty strings, so a//b// splits to [a, b]; one empty entry
		// is appended to keep the trailing blank feature, giving [a, b, ""], which joins back to
		// a//b//.
		if (feature.endsWith(token)) {
			features.add("");
		}
		return features;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Result undo() {
		undoCiteZBProperty();
		return Result.ok();
	}

	/**
	 * 清单引用招标文件属性，撤销任务操作
	 */
	private void undoCiteZBProperty() {
		// Replays the snapshot in the same grouped order as execute; for a unit change the old
		// unit is set back before recalcQty runs.
		Set<Method> keys = undoMap.keySet();
		Iterator<Method> methods = keys.iterator();
		while (methods.hasNext()) {
			Method method = methods.next();
			Tuples<CostItem, Object[]> tuples = undoMap.get(method);
			for (Iterator iterator = tuples.iterator(); iterator.hasNext();) {
				Tuple<CostItem, Object[]> tuple = (Tuple<CostItem, Object[]>) iterator.next();
				CostItem costItem = tuple.left();
				ClassUtil.invokeMethod(costItem, method, tuple.right());
			}
		}
		progressTool.updateProgress(1);
	}

	/**
	 * getDeclaredMethod finds only methods declared on that exact class, not inherited ones, and
	 * setAccessible allows calling non-public setters. If the lookup fails, wrapper parameter
	 * types are swapped for primitives in the args array itself and the lookup retried, e.g.
	 * setName(String, Boolean) falls back to setName(String, boolean). If that also fails the
	 * stack trace is printed and null is returned.
	 */
	private Method getMethod(Class<?> classType, String name, Class[] args) {
		Method method = null;
		try {
			method = classType.getDeclaredMethod(name, args);
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
			// 找不到时改用基本类型的参数再查找
			for (int i = 0; i < args.length; i++) {
				args[i] = convertToBase(args[i]);
			}
			try {
				method = classType.getDeclaredMethod(name, args);
				method.setAccessible(true);
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return method;
	}

	/**
	 * Maps the seven wrapper classes listed to their primitive types; any other class, such as
	 * String or List, is returned unchanged.
	 */
	private Class<?> convertToBase(Class<?> clz) {
		if (clz.equals(Integer.class)) {
			return int.class;
		} else if (clz.equals(Double.class)) {
			return double.class;
		} else if (clz.equals(Float.class)) {
			return float.class;
		} else if (clz.equals(Boolean.class)) {
			return boolean.class;
		} else if (clz.equals(Byte.class)) {
			return byte.class;
		} else if (clz.equals(Short.class)) {
			return short.class;
		} else if (clz.equals(Long.class)) {
			return long.class;
		} else {
			return clz;
		}
	}
}
