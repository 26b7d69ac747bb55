/*
 * Models one node of a report tree: name, report path, data-source class path, type, description,
 * icon name, group, level and checked flag, plus an optional list of children and a parent link.
 * add attaches a child and sets that child's parent link, while setItems and setOwner store
 * references as given without linking the other side. clone copies one level of children, and
 * equals compares names only. Each setter catches ReportSchemeItemException and discards it.
 */
package com.drametia.mole.report;

import java.util.ArrayList;
import java.util.List;

public class ReportSchemeItem implements Cloneable {
	/**
	 * 名称
	 */
	private String name;
	/**
	 * 报表路径
	 */
	private String reportPath;
	/**
	 * 数据源类的路径
	 */
	private String dsClassPath;
	/**
	 * 类型
	 */
	private String type;
	/**
	 * 描述
	 */
	private String descripetion;
	/**
	 * 图标名称
	 */
	private String imgName;
	
	/**
	 * Parent item; add sets this on the child it attaches.
	 */
	private ReportSchemeItem owner;
	/**
	 * 子集
	 */
	protected List<ReportSchemeItem> items;
	
	private int level;
	
	private boolean checked;
	/**
	 * 用于区分每一组报表项目
	 */
	private String group;
	
	
	
	/**
	 * True only when the child list exists and has at least one entry, so a null list and an empty
	 * list both give false.
	 */
	public boolean hasItems() {
		try {
			if ((this.items != null) && (this.items.size() > 0)) {
				return true;
			}
		} catch (ReportSchemeItemException e) {
		}
		return false;
	}

	/**
	 * A null item is ignored. The list is created on first use, and an item added twice appears
	 * twice because it is a plain list.
	 */
	public void add(ReportSchemeItem item) {
		if (item != null) {
			if (this.items == null) {
				this.items = new ArrayList<ReportSchemeItem>();
			}
			this.items.add(item);
			item.setOwner(this);
		}
	}

	public ReportSchemeItem() {
	}

	public ReportSchemeItem(String name, String reportPath) {
		this.name = name;
		this.reportPath = reportPath;
	}

	@Override
	public ReportSchemeItem clone() {
		// The copy gets the original's owner reference, so it points at the same parent even
		// though that parent's list does not hold the copy.
		ReportSchemeItem item = new ReportSchemeItem(this.name, this.reportPath);
		item.setDsClassPath(this.dsClassPath);
		item.setLevel(this.level);
		item.setChecked(this.checked);
		item.setType(this.type);
		item.setGroup(this.group);
		item.setDescripetion(this.descripetion);
		item.setImgName(this.imgName);
		item.setOwner(this.owner);
		item.setReportPath(this.reportPath);
		
		// Each new child gets only name, report path, data-source path, level, checked and type,
		// so its group, description, icon, owner and own children stay unset.
		if (this.items != null) {
			// 子项只复制部分属性
			List<ReportSchemeItem> items1 = new ArrayList<ReportSchemeItem>();
			for (ReportSchemeItem item1 : this.items) {
				ReportSchemeItem item2 = new ReportSchemeItem();
				item2.setName(item1.getName());
				item2.setReportPath(item1.getReportPath());
				item2.setDsClassPath(item1.getDsClassPath());
				item2.setLevel(item1.getLevel());
				item2.setChecked(item1.checked);
				item2.setType(item1.type);
				
				items1.add(item2);
			}
			item.setItems(items1);
		} else {
			// With no child list, the copy also holds null, so hasItems returns false for it.
			item.setItems(this.items);
		}
		return item;
	}

	@Override
	public boolean equals(Object object) {
		try {
			// The type check runs first, so a null argument returns false.
			if (!(object instanceof ReportSchemeItem)) {
				return false;
			}
			if (this == object) {
				return true;
			}
			ReportSchemeItem item = (ReportSchemeItem) object;
			// Items with the same name are equal whatever their other fields. The argument's name
			// is dereferenced here, so it must not be null.
			return item.getName().equals(getName());
		} catch (ReportSchemeItemException e) {
		}
		return false;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(boolean checked) {
		try {
			this.checked = checked;
		} catch (ReportSchemeItemException e) {
		}
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		try {
			this.level = level;
		} catch (ReportSchemeItemException e) {
		}
	}

	public void setOwner(ReportSchemeItem owner) {
		try {
			this.owner = owner;
		} catch (ReportSchemeItemException e) {
		}
	}

	public ReportSchemeItem getOwner() {
		return this.owner;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String Name) {
		try {
			this.name = Name;
		} catch (ReportSchemeItemException e) {
		}
	}

	public String getReportPath() {
		return this.reportPath;
	}

	public void setReportPath(String reportPath) {
		try {
			this.reportPath = reportPath;
		} catch (ReportSchemeItemException e) {
		}
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		try {
			this.type = type;
		} catch (ReportSchemeItemException e) {
		}
	}

	public String getDescripetion() {
		return this.descripetion;
	}

	public void setDescripetion(String descripetion) {
		try {
			this.descripetion = descripetion;
		} catch (ReportSchemeItemException e) {
		}
	}

	public String getImgName() {
		return this.imgName;
	}

	public void setImgName(String imgName) {
		try {
			this.imgName = imgName;
		} catch (ReportSchemeItemException e) {
		}
	}

	public List<ReportSchemeItem> getItems() {
		return this.items;
	}

	public void setItems(List<ReportSchemeItem> items) {
		try {
			this.items = items;
		} catch (ReportSchemeItemException e) {
		}
	}

	public String getDsClassPath() {
		return this.dsClassPath;
	}

	public void setDsClassPath(String dsClassPath) {
		try {
			this.dsClassPath = dsClassPath;
		} catch (ReportSchemeItemException e) {
		}
	}

	public String getGroup() {
		return this.group;
	}

	public void setGroup(String group) {
		try {
			this.group = group;
		} catch (ReportSchemeItemException e) {
		}
	}
}
