/*
 * Routes each report field value to a formatter chosen by the exact runtime class of its bean plus
 * the field title. The private constructor fills one map through the two addFormat overloads. The
 * static format method looks the pair up in doFormat, and pairs with no formatter fall through
 * unchanged. The single instance is created eagerly and never handed out, so the map is written
 * only during construction and only read afterwards.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.FBJCostTabSum;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SLKCListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.calc.FullCostItem;

import java.util.HashMap;
import java.util.Map;

public class JRTextFormatManager {

	/**
	 * Eager singleton; creating it runs every registration below when the class is initialised.
	 */
	private static JRTextFormatManager instance = new JRTextFormatManager();

	/**
	 * 格式化JR 输出字段值,按bean 的类型和字段title 查找对应的格式化器
	 * 
	 * @param bean
	 *            作用bean 对象(例如:Caption,Quota,Project)
	 * @param title
	 *            字段类型的描述(来自于字段title)
	 * @param value
	 *            字段值
	 * @return 格式化后的值,未注册格式化器时返回原值
	 */
	public static Object format(Object bean, String title, Object value) {
		return instance.doFormat(bean, title, value);
	}

	/**
	 * The key is the bean class's fully qualified name followed directly by the title. For
	 * example, a Quota with "工程量" maps under "com.drametia.atom.cost.business.listing.Quota工程量".
	 * Putting an existing key again replaces the earlier formatter.
	 */
	private Map<String, IJRFieldValueFormat> formats = new HashMap<String, IJRFieldValueFormat>();

	private JRTextFormatManager() {
		// Each addFormat call creates one formatter instance, shared by every class or title
		// listed in that call.
		addFormat(new UnitNameWithProjectNameFormat(), "单位工程名称", UnitProject.class);
		addFormat(new UnitNameWithProjectNameFormat(), "单位工程名称", Project.class);
		addFormat(new UnitNameWithProjectNameFormat(), "单位工程名称空格", Project.class, UnitProject.class);
		addFormat(new SubNameWithProjectNameFormat(), "单项工程名称", SubProject.class);
		// Titles ending in "空格" are registered apart from their plain forms;
		// SubNameWithProjectNameFormat reads that suffix to join with a space instead of an
		// underscore.
		addFormat(new SubNameWithProjectNameFormat(), "单项工程名称空格", SubProject.class);
		addFormat(new CaptionSNoFormat(), "序号", Caption.class);
		// Matching is by exact class, so a subclass of Caption or Quota gets no formatter unless
		// it is listed itself.
		addFormat(new BaseItemNameWithTagFormat(), "名称", Caption.class, Quota.class, Material.class, FullCostItem.class);
		// Class-first overload: one class registered under several titles.
		addFormat(new BaseItemNameWithTagFormat(), Listing.class, "标记名称_特征", "名称");
		addFormat(new QuotaAdjustNoFormat(), Quota.class, "换算编号");
		// Quantity titles use BaseItemQtyFormat, whose fallback keeps three decimals. The price
		// and total titles below fall back to two decimals.
		addFormat(new BaseItemQtyFormat(), "工程量", Caption.class, Listing.class, Quota.class, FullCostItem.class, SLKCListing.class);
		addFormat(new BaseItemQtyFormat(), "清单单位用量", Quota.class, Material.class);
		addFormat(new BaseItemQtyFormat(), "审前单位用量", Quota.class, Material.class);
		addFormat(new BaseItemQtyFormat(), "审前工程量", Listing.class, Quota.class);
		addFormat(new BaseItemQtyFormat(), "单价工程量", Quota.class);
		addFormat(new BaseItemQtyFormat(), "合同工程量", Caption.class, Listing.class, Quota.class);
		addFormat(new BaseItemQtyFormat(), "上期工程量", Caption.class, Listing.class, Quota.class);
		addFormat(new BaseItemQtyFormat(), "累计工程量", Caption.class, Listing.class, Quota.class);
		addFormat(new BaseItemQtyFormat(), "监理工程量", Caption.class, Listing.class, Quota.class);
		addFormat(new BaseItemQtyFormat(), "建设工程量", Caption.class, Listing.class, Quota.class);
		addFormat(new BaseItemQtyFormat(), "本期工程量审核", Caption.class, Listing.class, Quota.class);
		addFormat(new BaseItemQtyFormat(), "施工方工程量", Caption.class, Listing.class, Quota.class);
		addFormat(new BaseItemQtyFormat(), "剩余工程量", Caption.class, Listing.class, Quota.class);
		addFormat(new BaseItemPriceFormat(), "单价", Caption.class, Listing.class, Quota.class, FullCostItem.class, SLKCListing.class);
		addFormat(new BaseItemPriceFormat(), "审前单价", Listing.class, Quota.class);
		// One title can map to different formatters by class. For example, 合价 uses
		// BaseItemTotalFormat for Listing, Quota and SLKCListing, but SummaryItemTotalFormat for
		// the project-level, caption and flat classes further down.
		addFormat(new BaseItemTotalFormat(), "合价", Listing.class, Quota.class, SLKCListing.class);
		addFormat(new BaseItemTotalFormat(), "清单单位合价", Material.class, Quota.class);
		addFormat(new BaseItemTotalFormat(), "审前单位合价", Material.class, Quota.class);
		addFormat(new BaseItemTotalFormat(), "合同金额", Listing.class, Quota.class);
		addFormat(new BaseItemTotalFormat(), "本期金额审核", Listing.class, Quota.class);
		addFormat(new BaseItemTotalFormat(), "施工方金额", Listing.class, Quota.class);
		addFormat(new BaseItemTotalFormat(), "上期金额", Listing.class, Quota.class);
		addFormat(new BaseItemTotalFormat(), "累计金额", Listing.class, Quota.class);
		addFormat(new BaseItemTotalFormat(), "监理金额", Listing.class, Quota.class);
		addFormat(new BaseItemTotalFormat(), "建设金额", Listing.class, Quota.class);
		addFormat(new BaseItemTotalFormat(), "单价合价", Quota.class);
		addFormat(new BaseItemTotalFormat(), "审前合价", Caption.class, Listing.class, Quota.class);
		// From here on every registration uses SummaryItemTotalFormat. Their precision therefore
		// comes from PRECISION_FORMAT_HZHJ rather than PRECISION_FORMAT_TOTAL.
		addFormat(new SummaryItemTotalFormat(), "审前合价", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), "核增核减", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), UnitProject.class, "暂列金额费用", "专业工程暂估价费用", "总承包服务费费用");
		addFormat(new SummaryItemTotalFormat(), "措施费用项合计", Project.class, SubProject.class);
		addFormat(new SummaryItemTotalFormat(), "安全文明施工费", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), "安全文明施工费价差", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), "人工价差", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), "材料价差", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), "合同文明施工费", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), "上期文明施工费", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), "累计文明施工费", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), "监理文明施工费", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), "本期文明施工费审核", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), "施工方文明施工费", SubProject.class, UnitProject.class);
		addFormat(new SummaryItemTotalFormat(), "合价", SubProject.class, UnitProject.class, Caption.class, FlatCalcCostItem.class, SpecListing.class);
		addFormat(new SummaryItemTotalFormat(), "合同金额", SubProject.class, UnitProject.class, Caption.class, FlatCalcCostItem.class, SpecListing.class);
		addFormat(new SummaryItemTotalFormat(), "上期金额", SubProject.class, UnitProject.class, Caption.class, FlatCalcCostItem.class, SpecListing.class);
		addFormat(new SummaryItemTotalFormat(), "累计金额", SubProject.class, UnitProject.class, Caption.class, FlatCalcCostItem.class, SpecListing.class);
		addFormat(new SummaryItemTotalFormat(), "监理金额", SubProject.class, UnitProject.class, Caption.class, FlatCalcCostItem.class, SpecListing.class);
		addFormat(new SummaryItemTotalFormat(), "本期金额审核", SubProject.class, UnitProject.class, Caption.class, FlatCalcCostItem.class, SpecListing.class);
		addFormat(new SummaryItemTotalFormat(), "施工方金额", SubProject.class, UnitProject.class, Caption.class, FlatCalcCostItem.class, SpecListing.class);
		addFormat(new SummaryItemTotalFormat(), "建设金额", SubProject.class, UnitProject.class, Caption.class, FlatCalcCostItem.class, SpecListing.class);
		addFormat(new SummaryItemTotalFormat(), FlatCalcCostItem.class, "费用", "审前.费用", "核增核减");
		addFormat(new SummaryItemTotalFormat(), UnitProject.class, "发包价合价", "发包价安全文明施工费");
		addFormat(new SummaryItemTotalFormat(), FBJCostTabSum.class, "费用");
	}

	/**
	 * Registers the formatter under one title for each listed class; an empty class list adds
	 * nothing. It returns this so calls can be chained.
	 */
	public JRTextFormatManager addFormat(IJRFieldValueFormat format, String title, Class<?>... cls) {
		for (Class<?> class1 : cls) {
			formats.put(buildFormatKey(class1, title), format);
		}
		return this;
	}

	/**
	 * Registers the formatter for one class under each listed title.
	 */
	public JRTextFormatManager addFormat(IJRFieldValueFormat format, Class<?> cls, String... titles) {
		for (String title : titles) {
			formats.put(buildFormatKey(cls, title), format);
		}
		return this;
	}

	private Object doFormat(Object bean, String title, Object value) {
		// bean must not be null, because its runtime class builds the key. A Quota field titled
		// "工程量" resolves to BaseItemQtyFormat.
		IJRFieldValueFormat format = formats.get(buildFormatKey(bean, title));
		// An unregistered class and title pair returns the raw value, so the result is not always
		// a String.
		if (format == null)
			return value;
		return format.format(bean, title, value);
	}

	private String buildFormatKey(Class<?> class1, String title) {
		// Class name and title are joined with no separator.
		return new StringBuilder().append(class1.getName()).append(title).toString();
	}

	private String buildFormatKey(Object obj, String title) {
		return buildFormatKey(obj.getClass(), title);
	}

}
