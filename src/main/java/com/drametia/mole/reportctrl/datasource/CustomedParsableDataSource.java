/*
 * Feeds the rows of a collection to a JasperReports report and resolves each report field name
 * through a data dictionary that is loaded once for the class. The constructors can pass the rows
 * through ReportDataFilterFactory and then open an iterator over them. next() advances that
 * iterator, sets currentBean and counts rows in dataIndex, and getFieldValue() reads values from
 * currentBean. A name of one to three dot-separated segments selects a dictionary entry, which
 * says whether to read a declared field by reflection, call a method on the bean, or call a helper
 * method on ReportHelpDataSource. moveFirst() resets the iterator and the counter so the report
 * can read the rows again.
 */
package com.drametia.mole.reportctrl.datasource;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.reportctrl.datadict.DataDictItem;
import com.drametia.mole.reportctrl.datadict.DataDictPersistent;
import com.drametia.mole.reportctrl.datadict.DataDictSubItem;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * 自定义可解析表达式的报表数据源。报表字段名按别名书写，形式为
 * FieldAlias、DataTypeAlias.FieldAlias 或 DataTypeAlias.SubObject.FieldAlias，
 * 别名通过数据字典映射到实际的字段或方法上取值。
 */
public class CustomedParsableDataSource implements JRRewindableDataSource{

	// 自定义系统字段，表示当前明细数据行的序号
	private final static String DATA_INDEX = "顺序号";
	
	/**
	 * Optional progress reporter; once set, next() and getFieldValue() each advance it by one
	 * step.
	 */
	private IProgressTool progressTool;
	
	/**
	 * Holds the filtered collection whenever filtering ran, and moveFirst() iterates over it
	 * again.
	 */
	private Collection<?> data = null;
	
	/**
	 * Stays null when the constructor received null data, so next() then returns false straight
	 * away.
	 */
	private Iterator<?> iterator = null;
	
	private Object currentBean = null;
	
	// 数据字典，在静态块中从 dataDict.xml 加载
	private static List<DataDictItem> DATA_ITEM_DICTS = null;;
	
	/**
	 * Only the two-argument constructor sets this; when it is non-null, every ReportHelpDataSource
	 * call gets it as an extra Long argument.
	 */
	private Long listingId;
	
	// 当前行的序号
	private int dataIndex = 0;
	
	static {
		// 类加载时读取一次数据字典
		DataDictPersistent dataDictPersistent = new DataDictPersistent();
		// The loaded list is shared by all instances; if it is null or empty, every dictionary
		// lookup returns null and dictionary-based field names throw "属性名无效。".
		DATA_ITEM_DICTS = (List<DataDictItem>) dataDictPersistent.readScheme("dataDict.xml");
	}
	
	/**
	 * Filters the rows and opens an iterator; null data leaves the iterator null, so the source
	 * yields no rows.
	 */
	public CustomedParsableDataSource(Collection<?> data, Long listingId){
		this.data = data;
		if(this.data != null){
			this.data = ReportDataFilterFactory.getInstance().parseDatas(data);
			iterator = this.data.iterator();
		}
		this.listingId = listingId;
	}
	
	/**
	 * Same as the constructor above except that listingId stays null, so helper methods receive no
	 * Long argument.
	 */
	public CustomedParsableDataSource(Collection<?> data){
		this.data = data;
		if(this.data != null){
			this.data = ReportDataFilterFactory.getInstance().parseDatas(data);
			iterator = this.data.iterator();
		}
	}
	
	/**
	 * The flag only decides whether the rows pass through the filter; an iterator is opened over
	 * the resulting collection either way.
	 */
	public CustomedParsableDataSource(Collection<?> data, boolean filter){
		this.data = data;
		if(this.data == null){
			return;
		}
		if(filter){
			this.data = ReportDataFilterFactory.getInstance().parseDatas(data);
			iterator = this.data.iterator();
		}else{
			iterator = this.data.iterator();
		}
	}
	
	/**
	 * A null tool is ignored and any earlier tool is kept; each non-null tool gets
	 * startProgress(-1) once when it is set.
	 */
	public void setProgressTool(IProgressTool progressTool){
		if(progressTool == null){
			return;
		}
		this.progressTool = progressTool;
		progressTool.startProgress(-1);
	}
	
	/**
	 * Resetting the counter to 0 makes the first next() after a rewind report row number 1 again;
	 * currentBean keeps the last row until next() is called.
	 */
	@Override
	public void moveFirst() throws JRException {
		dataIndex = 0;
		if(data != null){
			iterator = data.iterator();
		}
	}

	/**
	 * 按报表字段名取当前行的值。<br>
	 * 字符串数据行直接返回本身；JSONObject 数据行按字段名取值；“this”返回当前对象；“顺序号”返回当前行序号。
	 * 其余字段名按“.”分段：FieldAlias、DataTypeAlias.FieldAlias 或 DataTypeAlias.SubObject.FieldAlias，
	 * 通过数据字典定位到字段或方法后取值。
	 */
	@Override
	public Object getFieldValue(JRField jrField) throws JRException {
		// Each field read counts as a progress step, on top of the one step that next() adds for
		// each row.
		if(progressTool != null){
			progressTool.updateProgress(1);
		}
		// A String row is returned whole for every field name, before the name is even checked.
		if(currentBean instanceof String){
			return currentBean;
		}
		String jrFieldName = jrField.getName();
		if(jrFieldName == null || "".equals(jrFieldName)){
			return null;
		}
		// JSONObject rows skip the dictionary, and a key that is not present gives null.
		if(currentBean instanceof JSONObject){
			return ((JSONObject)currentBean).get(jrFieldName);
		}else if(StringUtil.sameStr("this", jrFieldName)){
			return currentBean;
		}else if(StringUtil.sameStr("顺序号", jrFieldName)){
			// The counter is 1-based: after the first successful next() it is 1.
			return this.dataIndex;
		}
		// The split uses a literal dot, so "A.B" gives two segments, while a name like "." gives
		// an empty array, which the length check rejects.
		String[] nameSegs  = jrFieldName.split("\\.");
		if(nameSegs.length <=0 || nameSegs.length > 3){
			System.out.print(jrFieldName);
			throw new JRException("属性名无效。");
		}else if(nameSegs.length == 1){
			String fieldAlias = nameSegs[0];
			// The dictionary entry is chosen by the exact runtime class of currentBean, so a
			// subclass that has no entry of its own raises JRException.
			DataDictSubItem dictSubItem = this.getDictSubItem(currentBean.getClass(), fieldAlias);
			if(dictSubItem == null){
				System.out.print(jrFieldName);
				throw new JRException("属性名无效。");
			}
			// An empty method name means a field read, where a field that does not exist yields
			// null instead of an error.
			if(dictSubItem.getMethodName() == null || "".equals(dictSubItem.getMethodName())){
				// 通过数据字典中配置的字段名取值
				return this.getValueByField(dictSubItem.getFieldName(), currentBean);
			}else{
				// With a two-part method name such as "a.b", only the second part is used, and it
				// is looked up on ReportHelpDataSource.
				String[] methodNames  = dictSubItem.getMethodName().split("\\.");
				if(methodNames.length <=0 || methodNames.length > 2){
					System.out.print(jrFieldName);
					throw new JRException("属性名无效。");
				}else if(methodNames.length == 1){
					// Arguments configured in the dictionary are passed as an array; without them
					// null is passed, which means a call with no arguments.
					if(dictSubItem.getMethodArgs() != null){
						return this.getValueByMethod(methodNames[0], dictSubItem.getMethodArgs().toArray(), currentBean);
					}else{
						return this.getValueByMethod(methodNames[0], null, currentBean);
					}
				}else if(methodNames.length == 2){
					if(dictSubItem.getMethodArgs() != null){
						return this.getValueByMethodOfHelp(methodNames[1], dictSubItem.getMethodArgs().toArray(), currentBean);
					}else{
						return this.getValueByMethodOfHelp(methodNames[1], null, currentBean);
					}
				}
			}
		}else if(nameSegs.length == 2){
			String typeAlias = nameSegs[0];
			String fieldAlias = nameSegs[1];
			// Type aliases are matched case-insensitively against the dictionary.
			DataDictItem dictItem = this.getDictItem(typeAlias);
			if(dictItem == null){
				System.out.print(jrFieldName);
				throw new JRException("属性名无效。");
			}
			// 从当前对象开始沿所属对象向上查找，直到找到字典项对应类型的对象
			if(!(currentBean instanceof BaseItem)){
				return null;
			}
			BaseItem bean = (BaseItem)currentBean;
			// Owners are climbed until the class equals the dictionary type exactly; a chain that
			// ends without a match gives null.
			while(!(bean.getClass().equals(dictItem.getType()))){
				// 没有所属对象时，表示找不到对应类型的对象，取值失败
				if(bean.getOwner() == null){
					return null;
				}
				bean = (BaseItem)bean.getOwner();
			}
			// DataDictItem层级下的dictSubItem，仅仅是类型的某个域属性字段或者方法，不包括级联的属性。
			DataDictSubItem dictSubItem = this.getDictSubItem(dictItem, fieldAlias);
			if(dictSubItem == null){
				System.out.print(jrFieldName);
				throw new JRException("属性名无效。");
			}
			if(dictSubItem.getMethodName() == null || "".equals(dictSubItem.getMethodName())){
				// 通过数据字典中配置的字段名取值
				return this.getValueByField(dictSubItem.getFieldName(), bean);
			}else{
				String[] methodNames  = dictSubItem.getMethodName().split("\\.");
				if(methodNames.length <=0 || methodNames.length > 2){
					System.out.print(jrFieldName);
					throw new JRException("属性名无效。");
				}else if(methodNames.length == 1){
					if(dictSubItem.getMethodArgs() != null){
						return this.getValueByMethod(methodNames[0], dictSubItem.getMethodArgs().toArray(), bean);
					}else{
						return this.getValueByMethod(methodNames[0], null, bean);
					}
				}else if(methodNames.length == 2){
					if(dictSubItem.getMethodArgs() != null){
						return this.getValueByMethodOfHelp(methodNames[1], dictSubItem.getMethodArgs().toArray(), bean);
					}else{
						return this.getValueByMethodOfHelp(methodNames[1], null, bean);
					}
				}
			}
		}else if(nameSegs.length == 3){
			String typeAlias = nameSegs[0];
			// 要获取的子对象别名
			String subObject = nameSegs[1];
			String fieldAlias = nameSegs[2];
			DataDictItem dictItem = this.getDictItem(typeAlias);
			if(dictItem == null){
				System.out.print(jrFieldName);
				throw new JRException("属性名无效。");
			}
			// 从当前对象开始沿所属对象向上查找，直到找到字典项对应类型的对象
			if(!(currentBean instanceof BaseItem)){
				return null;
			}
			BaseItem bean = (BaseItem)currentBean;
			while(!(bean.getClass().equals(dictItem.getType()))){
				// 没有所属对象时，表示找不到对应类型的对象，取值失败
				if(bean.getOwner() == null){
					return null;
				}
				bean = (BaseItem)bean.getOwner();
			}
			Object finalBean = null;
			// Chooses the CostItem whose audit object is read. Listing and Quota rows use
			// themselves. Otherwise, when the root project of PrintCons.costItem prints by level
			// and that item is a SpecListing or UnitProject, that item replaces the bean. Any
			// exception while choosing gives null.
			if(subObject.equals("审核对象")){
				try{
					if(bean instanceof Listing || bean instanceof Quota){
						bean = (CostItem)bean;
					}else{
						Project projet = (Project)((BaseItem)PrintCons.costItem).getRoot();
						if(projet.isPrintAsLevel()){
							if(PrintCons.costItem instanceof SpecListing){
								SpecListing specListing = (SpecListing) PrintCons.costItem;
								bean = specListing;
							}else if(PrintCons.costItem instanceof UnitProject){
								UnitProject unitProject = (UnitProject) PrintCons.costItem;
								bean = unitProject;
							}else{
								bean = (CostItem)bean;					
							}
						}else{
							bean = (CostItem)bean;
						}
					}
				}catch(Exception ex){
					return null;
				}
				// With no audit object, "核增核减" falls back to the bean's total and every other
				// alias gives null.
				finalBean = ((CostItem)bean).getAudit();
				if(finalBean == null){
					if(fieldAlias.equals("核增核减")){
						return ((CostItem)bean).getTotal();
					}
					return null;
				}
			}
			// Switching dictItem makes the alias resolve against the "材料审前" entry rather than the
			// entry of the type that was climbed to.
			if("材料审前".equals(subObject) && bean instanceof Material){
				finalBean = ((Material)bean).getMaterialAudit();
				dictItem = this.getDictItem("材料审前");
			}
			// Only Content rows have a material here; a missing material gives null before any
			// lookup.
			if("材料".equals(subObject) && bean instanceof Content){
				// 子目下的材料
				finalBean = ((Content)bean).getMaterial();
				if(finalBean == null){
					return null;
				}
				dictItem = this.getDictItem("材料");
			}
			// If no sub-object branch matched, finalBean is still null here, so field reads return
			// null and helper calls leave the bean out of their arguments.
			DataDictSubItem dictSubItem = this.getDictSubItem(dictItem, fieldAlias);
			if(dictSubItem == null){
				System.out.print(jrFieldName);
				throw new JRException("属性名无效。");
			}
			if(dictSubItem.getMethodName() == null || "".equals(dictSubItem.getMethodName())){
				// 通过数据字典中配置的字段名取值
				return this.getValueByField(dictSubItem.getFieldName(), finalBean);
			}else{
				String[] methodNames  = dictSubItem.getMethodName().split("\\.");
				if(methodNames.length <=0 || methodNames.length > 2){
					System.out.print(jrFieldName);
					throw new JRException("属性名无效。");
				}else if(methodNames.length == 1){
					// This guard is needed because getValueByMethod dereferences its bean without
					// checking it.
					if(finalBean == null){
						return null;
					}
					if(dictSubItem.getMethodArgs() != null){
						return this.getValueByMethod(methodNames[0], dictSubItem.getMethodArgs().toArray(), finalBean);
					}else{
						return this.getValueByMethod(methodNames[0], null, finalBean);
					}
				}else if(methodNames.length == 2){
					if(dictSubItem.getMethodArgs() != null){
						return this.getValueByMethodOfHelp(methodNames[1], dictSubItem.getMethodArgs().toArray(), finalBean);
					}else{
						return this.getValueByMethodOfHelp(methodNames[1], null, finalBean);
					}
				}
			}
		}
		return null;
	}

	/**
	 * 移动到下一行，并更新progress。
	 */
	@Override
	public boolean next() throws JRException {
		// The counter is incremented even on the call that finds no row: with 3 rows the fourth
		// call sets it to 4 and returns false.
		boolean hasNext = false;// 是否存在这样的下一行
		if(iterator != null){
			dataIndex = dataIndex + 1;
			hasNext = iterator.hasNext();
			if(hasNext){
				// hasNext() 只是证明存在下一行，而无法移位到下一行。
				currentBean = iterator.next();
				if(progressTool != null){
					// Only CostItem rows label a sub-task, using "工程" when the name is empty.
					if(currentBean instanceof CostItem){
						String name = ((CostItem)currentBean).getName();
						if(StringUtil.isStringEmptyOrNull(name)){
							name = "工程";
						}
						progressTool.startSubTask("正在处理： " + name);
					}
					progressTool.updateProgress(1);
				}
			}
		}
		return hasNext;
	}
	
	// ===================================================================
	// =============  private section  ===================================
	// ===================================================================
	
	/**
	 * 根据类型别名获取数据字典项
	 * @param typeAlias
	 * @return
	 */
	private DataDictItem getDictItem(String typeAlias){
		// Matching ignores case, and when aliases are duplicated the first entry in the dictionary
		// wins.
		if(typeAlias == null || "".equals(typeAlias) 
				|| DATA_ITEM_DICTS == null || DATA_ITEM_DICTS.size() == 0){
			return null;
		}
		for(DataDictItem dictItem : DATA_ITEM_DICTS){
			if(typeAlias.equalsIgnoreCase(dictItem.getTypeAlias())){
				return dictItem;
			}
		}
		return null;
	}
	
	/**
	 * 根据别名获取该类型的属性字段或者函数项，只能获取到该类型的属性或函数项，不能级联获取。
	 * @param dictItem
	 * @param fieldAlias
	 * @return
	 */
	private DataDictSubItem getDictSubItem(DataDictItem dictItem, String fieldAlias){
		// Matching ignores case, and the first sub-item with the alias wins.
		if(dictItem == null || fieldAlias == null || "".equals(fieldAlias) 
				|| dictItem.getSubItems() == null ){
			return null;
		}
		for(DataDictSubItem dictSubItem : dictItem.getSubItems()){
			if(fieldAlias.equalsIgnoreCase(dictSubItem.getFieldAlias())){
				return dictSubItem;
			}
		}
		return null;
	}
	
	/**
	 * 根据类型找到对应的数据字典项，再按别名获取其属性字段或函数项。
	 * @param type
	 * @param fieldAlias
	 * @return
	 */
	private DataDictSubItem getDictSubItem(Class<?> type, String fieldAlias){
		// The first entry whose type equals the class decides the result; later entries of the
		// same type are never searched, even when this one lacks the alias.
		if(type == null || fieldAlias == null || "".equals(fieldAlias)
				|| DATA_ITEM_DICTS == null || DATA_ITEM_DICTS.size() == 0){
			return null;
		}
		for(DataDictItem dictItem : DATA_ITEM_DICTS){
			if(type.equals(dictItem.getType())){
				return this.getDictSubItem(dictItem, fieldAlias);
			}
		}
		return null;
	}
	
	/**
	 * 通过方法因子数组方式获取数据，只针对单级方法，不涉及级联方法<br>
	 * 异常需要继续向上处理。
	 * @param methodName 函数名称
	 * @param methodArgs 函数参数因子，没有参数可以填 new Object[0]
	 * @param bean 宿主对象
	 * @return
	 */
	private Object getValueByMethod(String methodName, Object[] methodArgs, Object bean) throws JRException{
		// The bean must be non-null; the callers check this before calling.
		Class<?> clazz = bean.getClass();
		// 由参数值获取参数类型
		List<Class<?>> methodArgTypes = null;
		if(methodArgs != null && methodArgs.length > 0){
			methodArgTypes = new ArrayList<Class<?>>();
			for(Object methodArg : methodArgs){
				// Parameter types come from the runtime classes of the arguments, and
				// getDeclaredMethod matches them exactly, so an Integer argument finds only an
				// Integer parameter, not int or Number.
				methodArgTypes.add(methodArg.getClass());
			}
		}
		// 循环找，以适应继承关系
		while(clazz != Object.class){
			try{
				Method method = null;
				if(methodArgTypes != null){
					method = clazz.getDeclaredMethod(methodName, methodArgTypes.toArray(new Class[0]));
				}else{
					method = clazz.getDeclaredMethod(methodName);
				}
				return method.invoke(bean, methodArgs);
			}catch(SecurityException ex){
				throw ex;
			}catch(NoSuchMethodException ex){
				// 当前类中没有该方法，继续在父类中查找
				clazz = clazz.getSuperclass();
			}catch(IllegalArgumentException ex){
				System.out.print(methodName);
				throw new JRException("取属性值出错。");
			}catch(IllegalAccessException ex){
				System.out.print(methodName);
				throw new JRException("取属性值出错。");
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				System.out.print(methodName);
				throw new JRException("取属性值出错。");
			}
		}
		// Reached when no class below Object declares a matching method, so an unknown method
		// yields null rather than an error.
		return null;
	}

	/**
	 * 调用 ReportHelpDataSource 中的辅助方法获取数据，只针对单级方法，不涉及级联方法。<br>
	 * 异常需要继续向上处理。<br>
	 * listingId 和 bean 依次追加为辅助方法的最后参数。
	 * @param methodName 函数名称
	 * @param methodArgs 函数参数因子，没有参数可以填null或new Object[0]
	 * @param bean 作为最后一个参数传递的对象
	 * @return
	 */
	private Object getValueByMethodOfHelp(String methodName, Object[] methodArgs, Object bean) throws JRException{
		// Helper methods are looked up on ReportHelpDataSource and its superclasses.
		Class<?> clazz = ReportHelpDataSource.class;;
		// 由参数值获取参数类型
		List<Class<?>> methodArgTypes = new ArrayList<Class<?>>();
		List<Object> methodArgsList = new ArrayList<Object>();
		if(methodArgs != null && methodArgs.length > 0){
			// The arguments are ordered as dictionary arguments, then listingId, then bean; for
			// example, one String argument, a set listingId and a Quota bean look for a method
			// (String, Long, Quota).
			methodArgsList = Arrays.asList(methodArgs);
			methodArgTypes = new ArrayList<Class<?>>();
			for(Object methodArg : methodArgs){
				methodArgTypes.add(methodArg.getClass());
			}
		}
		// Arrays.asList 返回的列表不能追加元素，因此复制到新列表
		List<Object> tmpList = new ArrayList<Object>();
		// When there are no dictionary arguments, this starts from the empty list created above,
		// so only listingId and bean are appended.
		tmpList.addAll(methodArgsList);
		if(listingId != null){
			methodArgTypes.add(Long.class);
			tmpList.add(listingId);
		}
		if(bean != null){
			tmpList.add(bean);
			methodArgTypes.add(bean.getClass());
		}
		// 循环找，以适应继承关系
		while(clazz != Object.class){
			try{
				Method method = null;
				method = clazz.getDeclaredMethod(methodName, methodArgTypes.toArray(new Class[0]));
				// A new helper instance is created for each call, so no helper state carries over
				// between fields.
				return method.invoke(new ReportHelpDataSource(), tmpList.toArray());
			}catch(SecurityException ex){
				throw ex;
			}catch(NoSuchMethodException ex){
				// 当前类中没有该方法，继续在父类中查找
				clazz = clazz.getSuperclass();
			}catch(IllegalArgumentException ex){
				System.out.print(methodName);
				throw new JRException("取属性值出错。");
			}catch(IllegalAccessException ex){
				System.out.print(methodName);
				throw new JRException("取属性值出错。");
			} catch (InvocationTargetException e) {
				System.out.print(methodName);
				throw new JRException("取属性值出错。");
			}
		}
		return null;
	}
	
	/**
	 * 利用反射获取类指定字段的值。<br>
	 * 字段不存在属于正常情况，按未定义数据处理：捕获异常后继续在父类中查找，都找不到时返回null，而不提示属性无效。
	 * 
	 * @param fieldName
	 * @param bean
	 * @return
	 */
	private Object getValueByField(String fieldName, Object bean) throws JRException{
		// A null bean gives null, which is how missing sub-objects reach the report as empty
		// values.
		if(bean == null){
			return null;
		}
		Class<?> clazz = bean.getClass();
		while(clazz != Object.class){
			try{
				// Any exception, whether from a missing field or from reading it, moves the search
				// on to the superclass, and a field found nowhere gives null.
				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(bean);
			}catch(Exception ex){
				clazz = clazz.getSuperclass();
			}
		}
		return null;
	}
	
}
