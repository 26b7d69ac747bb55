package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.Print.PrintCons;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.reportctrl.datadict.DataDictSubItem;
import com.drametia.mole.reportctrl.datasource.dataview.filter.JRDataFilterManager;
import com.drametia.mole.reportctrl.datasource.dataview.format.JRTextFormatManager;
import com.drametia.mole.reportctrl.datasource.help.DataDictManager;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * <p>
 * Description: 数据视表的DataSource基类，提供了接口的JasperReport的属性和表的字段对应机制:<br>
 * 1、初始化构造函数中创建1个或者多个AbstractDataViewer对象，并设置到本类中的dataViewers中，以key的形式保存。
 * 2、在buildDatas方法中，根据传递进来的owner构建datas。
 * 3、在iterator数据循环中，根据当前的数据类型，结合JR属性，到对应的DataViewer中获得字段名称
 * 4、获得字段名称的对应值
 * 5、如果出现需要继承以上接口方法的局部功能，可以子类继承本类，然后对接口方法复写 </br>
 * </p>
 * 
 */
public abstract class DataViewJRDataSource implements JRRewindableDataSource {
	/**
	 * Keyed by exact runtime class, so an instance of a subclass does not match its parent's
	 * viewer.
	 */
	private Map<Class<?>, AbstractDataViewer> dataViewers = new HashMap<Class<?>, AbstractDataViewer>();

	/**
	 * 进度条
	 */
	private IProgressTool progressTool;

	/**
	 * 结果集
	 */
	protected List<?> datas = null;
	/**
	 * 数据游标
	 */
	protected Iterator<?> iterator = null;
	/**
	 * 当前数据
	 */
	protected Object currentData = null;

	/**
	 * Field-name mappings in the order they were added. A null class applies to every viewer.
	 */
	private Tuples<Class<?>, Map<String, String>> clsFieldPairs = new Tuples<Class<?>, Map<String, String>>();

	/**
	 * 构造函数
	 * 
	 * @param owner 父对象
	 */
	public DataViewJRDataSource(Object owner) {
		// buildDatas runs here, before any subclass field initializer or constructor body. It may
		// rely only on this class's fields. Viewers registered afterwards still apply, because
		// lookup happens when fields are read.
		super();

		// 初始化结果集
		this.buildDatas(owner);

		// 过滤数据
		this.datas = doDataFilter(this.datas);

		// 初始化数据游标
		if (this.datas != null) {
			// Without rows the cursor stays null and next() returns false.
			this.iterator = this.datas.iterator();
		}
	}

	/**
	 * <p>
	 * Description: 对结果数据进行过滤，例如:从中去掉清单或者日志<br>
	 * </p>
	 * 
	 * @param datas 结果集
	 * @return 最终结果
	 */
	protected List<?> doDataFilter(List<?> datas) {
		return JRDataFilterManager.doDataFilter(datas);
	}

	/**
	 * <p>
	 * Description: 配置对应的字段<br>
	 * </p>
	 * 
	 * @param dataViewer
	 * @param defCls
	 * @return
	 */
	private DataViewJRDataSource configDataViewer(AbstractDataViewer dataViewer, Class<?> defCls) {
		if (CollectionUtil.isTuplesEmpty(clsFieldPairs)) {
			return this;
		}

		Iterator<Tuple<Class<?>, Map<String, String>>> iterator = clsFieldPairs.iterator();
		while (iterator.hasNext()) {
			Tuple<Class<?>, Map<String, String>> pair = iterator.next();
			// Each mapping whose class is null or exactly defCls is applied, in insertion order.
			if (pair.left() == null || pair.left() == defCls) {
				// 设置字段对应关系
				dataViewer.setFieldColumnNameMapping(pair.right());
			}
		}

		return this;
	}

	/**
	 * <p>
	 * Description: 注册DataViewer对象<br>
	 * </p>
	 * 
	 * @param type 数据类型
	 * @param adv 对应一种类型的数据表
	 */
	@SuppressWarnings("rawtypes")
	public DataViewJRDataSource registDataViewer(Class type, AbstractDataViewer adv) {
		// Registering the same class again replaces the earlier viewer. The new viewer receives
		// the mappings already collected.
		this.dataViewers.put(type, adv);

		this.configDataViewer(adv, type);
		return this;
	}

	/**
	 * <p>
	 * Description: 设置对应的字段表，字典<br>
	 * </p>
	 * 
	 * @param dataDictName 字典名称
	 * @param clss 对应的类型列表
	 */
	public DataViewJRDataSource setFiledNameMap(String dataDictName, Class<?>... clss) {
		// An empty or unknown dictionary adds nothing and leaves the viewers untouched.
		Map<String, String> columnMap = this.readTitleNFieldNameMap(dataDictName);

		if (CollectionUtil.isMapEmpty(columnMap)) {
			return this;
		}

		// 挂靠到对应的对象
		if (!CollectionUtil.isEmpty(clss)) {
			for (Class<?> cls : clss) {
				clsFieldPairs.add(cls, columnMap);
			}
		} else {
			// 挂靠到默认的对象(所有的)
			clsFieldPairs.add(null, columnMap);
		}

		// 配置已经注册的DataViewer
		if (CollectionUtil.isMapEmpty(this.dataViewers)) {
			return this;
		}

		// Reapplies the mappings to viewers registered earlier, so this may be called before or
		// after registDataViewer.
		Set<Map.Entry<Class<?>, AbstractDataViewer>> entrySet = this.dataViewers.entrySet();
		for (Map.Entry<Class<?>, AbstractDataViewer> entry : entrySet) {
			this.configDataViewer(entry.getValue(), entry.getKey());
		}
		return this;
	}

	/**
	 * <p>
	 * Description: 获得字段对应的注释取值<br>
	 * </p>
	 * 
	 * @param dataDictName 字典名称
	 * @return
	 */
	private Map<String, String> readTitleNFieldNameMap(String dataDictName) {
		// 获得表字段对应配置
		Map<String, String> columnMap = new HashMap<String, String>();
		List<DataDictSubItem> dataDicts = DataDictManager.getInstance().getDataDict(dataDictName);
		if (CollectionUtil.isEmpty(dataDicts)) {
			return columnMap;
		}

		// 对字典的字段表做解析处理
		for (DataDictSubItem dataDictSubItem : dataDicts) {
			// Maps field name to alias. A repeated field name keeps its last alias.
			columnMap.put(dataDictSubItem.getFieldName(), dataDictSubItem.getFieldAlias());
		}

		return columnMap;
	}

	/**
	 * <p>
	 * Description: 设置进度条并开启<br>
	 * </p>
	 * 
	 * @param progressTool 进度条
	 */
	public void setProgressTool(IProgressTool progressTool) {
		// The tool must not be null, because it is started at once.
		this.progressTool = progressTool;

		// 开启进度条
		progressTool.startProgress(-1);
	}

	@Override
	public void moveFirst() throws JRException {
		if (this.datas != null) {
			// currentData keeps the last row until next() is called again.
			this.iterator = this.datas.iterator();
		}
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException {
		// 更新进度
		if (progressTool != null) {
			// Progress advances once per field read, in addition to once per row in next().
			progressTool.updateProgress(1);
		}

		String jrFieldName = jrField.getName();
		if (StringUtil.isStringEmptyOrNull(jrFieldName)) {
			return null;
		}

		// 获得当前实例对象
		if (StringUtil.sameStr("this", jrFieldName)) {
			return currentData;
		}

		// Returns the row id for cost items and 0L for any other row.
		if (StringUtil.sameStr("ID", jrFieldName)) {
			if (currentData instanceof CostItem) {
				return ((CostItem) currentData).getId();
			}
			return 0L;
		}

		// Needs a current row, so call only after next() has returned true.
		AbstractDataViewer dataViewer = dataViewers.get(currentData.getClass());
		if (dataViewer == null) {
			// 如果没找到则直接采用EasyDataViewer
			dataViewer = new EasyDataViewer();
			// The fallback is registered so that later rows of the same class reuse it and get the
			// field mappings.
			this.registDataViewer(currentData.getClass(), dataViewer);
		}

		// 根据字段名称，获得字段名称
		String fieldName = dataViewer.getFieldName(jrFieldName);

		// 字段名称为空则返回null
		if (StringUtil.isStringEmptyOrNull(fieldName)) {
			return null;
		}

		// 返回取值
		Object fieldValue = dataViewer.getFieldValue(currentData, fieldName);

		// 对字段实现格式化
		fieldValue = JRTextFormatManager.format(currentData, jrFieldName, fieldValue);

		return fieldValue;

	}

	@Override
	public boolean next() throws JRException {
		boolean hasNext = false;
		if (iterator == null) {
			return hasNext;
		}

		hasNext = iterator.hasNext();
		if (!hasNext)
			return hasNext;

		this.currentData = iterator.next();
		if (progressTool == null) {
			return hasNext;
		} else if (this.currentData instanceof CostItem) {
			String name = ((CostItem) this.currentData).getName();
			// An unnamed cost item is labelled "工程". Other rows get no label but still advance the
			// progress.
			name = StringUtil.isStringEmptyOrNull(name) ? "工程" : name;
			progressTool.startSubTask("正在处理： " + name);
		}

		progressTool.updateProgress(1);
		return hasNext;

	}

	/**
	 * <p>
	 * Description: 封装子类构建数据的方法，在构造函数中调用, 该方法负责对datas的赋值<br>
	 * </p>
	 * 
	 * @param owner
	 */
	public abstract void buildDatas(Object owner);

	/**
	 * <p>
	 * Description: 对参数的处理<br>
	 * </p>
	 * 
	 * @return Key:字段名， Value:字段值
	 */
	public abstract Map<String, Object> getParamaters();

	/**
	 * <p>
	 * Description: 检查数据的类型是否已注册DataViewer<br>
	 * </p>
	 * 
	 * @param data
	 * @return
	 */
	public boolean hasRegistDataViewer(Object data) {
		return dataViewers.containsKey(data.getClass());
	}

	/**
	 * <p>
	 * Description: 找到于按什么级别打印值的结合点<br>
	 * </p>
	 * 
	 * @param owner
	 * @return
	 */
	protected Object buildPrintAsLevelOwner(Object owner) {
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		if (project == null) {
			return owner;
		}
		// When the active project prints by level, the shared PrintCons.costItem becomes the
		// owner. Without an active project the owner is kept.
		if (project.isPrintAsLevel()) {
			return PrintCons.costItem;
		}
		return owner;
	}

	/**
	 * <p>
	 * Description: 获得打印时候的父数据，按级别打印的对象是curOwner的下级时采用该对象<br>
	 * </p>
	 * 
	 * @param curOwner
	 * @return
	 */
	protected CostItem getPrintOwner(CostItem curOwner) {
		// Switches to the print-by-level owner only when its ID path lies below curOwner's.
		CostItem selOwner = (CostItem) buildPrintAsLevelOwner(curOwner);
		if (isChild(selOwner, curOwner)) {
			curOwner = selOwner;
		}
		return curOwner;
	}

	/**
	 * Compares "."-separated ID paths: true when curItem's path is deeper and starts with all
	 * segments of ownerItem's path. "1.2.3" against "1.2" is true. Equal depth, another branch or
	 * an empty path gives false.
	 */
	public boolean isChild(CostItem curItem, CostItem ownerItem) {
		String curPath = curItem.getIDPath();
		String ownerPath = ownerItem.getIDPath();
		if (StringUtil.hasEmpty(new String[] { curPath, ownerPath })) {
			return false;
		}

		String[] curSegs = curPath.split("\\.");
		String[] ownerSegs = ownerPath.split("\\.");
		if (curSegs.length > ownerSegs.length
				&& Arrays.asList(curSegs).subList(0, ownerSegs.length).equals(Arrays.asList(ownerSegs))) {
			return true;
		}
		return false;
	}
}
