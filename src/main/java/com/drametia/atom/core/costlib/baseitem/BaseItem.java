/*
 * Each node keeps its child list and a back reference to its owner, and add, insert, delete and
 * clear keep the two in step. Every node joining a tree is offered to the root's giveIds.
 * Extension properties live in a JSON object that also feeds expression lookup, turning numeric
 * entries into variables. Child lookup by name tries codes before names. clone copies the subtree
 * and the property object, and the copies point at the new parents.
 */
package com.drametia.atom.core.costlib.baseitem;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.variable.VariableMap;

/** Node of every project tree: owner, children, id, name, code, remark, tag and extension properties. */
public class BaseItem implements IBaseItem, Cloneable {

	private long id;
	private String name;
	/**
	 * The code starts empty rather than null, while the name starts null.
	 */
	private String code = "";
	private String remark;
	private String tagID;
	/**
	 * Created on the first setExtendProp, so it stays null for nodes that never had a property.
	 */
	private JSONObject extendProps;
	private boolean expanded;
	private IBaseItem owner;
	/**
	 * Created lazily; null and empty both mean no children, and subSize, hasChildren and getItem
	 * accept either.
	 */
	protected List<BaseItem> items;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTagID() {
		return tagID;
	}

	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

	public JSONObject getExtendProps() {
		return extendProps;
	}

	public void setExtendProps(JSONObject extendProps) {
		this.extendProps = extendProps;
	}

	public JSONObject getExtendProp(String key) {
		if (extendProps == null || key == null) {
			return null;
		}
		return extendProps.getJSONObject(key);
	}

	public void setExtendProp(String key, Object value) {
		if (extendProps == null) {
			extendProps = new JSONObject();
		}
		// Setting null removes the key, so readers see a missing key and a null value alike.
		if (value == null) {
			extendProps.remove(key);
		} else {
			extendProps.put(key, value);
		}
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * With all set, the flag is set through the whole subtree; otherwise only this node changes.
	 */
	public void expand(boolean all) {
		expanded = true;
		if (all && items != null) {
			for (BaseItem item : items) {
				item.expand(true);
			}
		}
	}

	public void collapse(boolean all) {
		expanded = false;
		if (all && items != null) {
			for (BaseItem item : items) {
				item.collapse(true);
			}
		}
	}

	public IBaseItem getOwner() {
		return owner;
	}

	public void setOwner(IBaseItem owner) {
		this.owner = owner;
	}

	/**
	 * Climbs owners until one has none, so a detached node is its own root.
	 */
	public IBaseItem getRoot() {
		IBaseItem result = this;
		while (result.getOwner() != null) {
			result = result.getOwner();
		}
		return result;
	}

	/**
	 * The search starts at the owner, so this node itself is never matched.
	 */
	public IBaseItem getOwnerByClass(Class<?> clazz) {
		IBaseItem cur = owner;
		while (cur != null) {
			if (clazz.isInstance(cur)) {
				return cur;
			}
			cur = cur.getOwner();
		}
		return null;
	}

	public BaseItem getOwnerItemByClass(Class<?> clazz) {
		if (clazz.isInstance(this)) {
			return this;
		}
		IBaseItem found = getOwnerByClass(clazz);
		// A matching owner that is not a BaseItem gives null.
		return found instanceof BaseItem ? (BaseItem) found : null;
	}

	/**
	 * The first call creates the list, even for a read-only caller. The list returned is live, and
	 * changing it directly skips the owner bookkeeping.
	 */
	public List<BaseItem> getChildren() {
		if (items == null) {
			items = new ArrayList<BaseItem>();
		}
		return items;
	}

	public boolean hasChildren() {
		return items != null && !items.isEmpty();
	}

	public int subSize() {
		return items == null ? 0 : items.size();
	}

	public BaseItem getItem(int index) {
		if (items == null || index < 0 || index >= items.size()) {
			return null;
		}
		return items.get(index);
	}

	public int indexOf(BaseItem item) {
		return items == null ? -1 : items.indexOf(item);
	}

	public void add(BaseItem item) {
		if (item == null) {
			return;
		}
		getChildren().add(item);
		// Only the owner reference moves here. An item still listed under another owner stays in
		// that list too.
		item.setOwner(this);
		joinTree(item);
	}

	public void insert(int index, BaseItem item) {
		if (item == null) {
			return;
		}
		List<BaseItem> children = getChildren();
		// An out-of-range index appends instead of throwing, so insert(99, x) on three children
		// puts x at index 3.
		if (index < 0 || index > children.size()) {
			index = children.size();
		}
		children.add(index, item);
		item.setOwner(this);
		joinTree(item);
	}

	private void joinTree(BaseItem item) {
		// A subtree whose root does not override giveIds gets no ids from this step.
		IBaseItem root = getRoot();
		if (root instanceof BaseItem) {
			((BaseItem) root).giveIds(item);
		}
	}

	/** Gives ids to an item (and its children) that joins the tree under this root; a project hands out unique ones, other roots none. */
	protected void giveIds(BaseItem item) {
	}

	public void move(int from, int to) {
		List<BaseItem> children = getChildren();
		// Invalid or equal positions do nothing. Because the move removes and then adds, to is the
		// final index: move(0, 2) on A,B,C gives B,C,A.
		if (from < 0 || from >= children.size() || to < 0 || to >= children.size() || from == to) {
			return;
		}
		BaseItem item = children.remove(from);
		children.add(to, item);
	}

	public boolean delete(BaseItem item) {
		// Removal uses equals, so the first equal child goes. The result is false when there are
		// no children or no match.
		if (items == null || !items.remove(item)) {
			return false;
		}
		// The owner is cleared only if it still points here, so an item already re-owned elsewhere
		// keeps that link.
		if (item.getOwner() == this) {
			item.setOwner(null);
		}
		return true;
	}

	public BaseItem delete(int index) {
		// An out-of-range index returns null and changes nothing.
		BaseItem item = getItem(index);
		if (item != null) {
			delete(item);
		}
		return item;
	}

	public void clear() {
		if (items == null) {
			return;
		}
		for (BaseItem item : items) {
			// The same guard as in delete: only children still owned by this node lose their
			// owner.
			if (item.getOwner() == this) {
				item.setOwner(null);
			}
		}
		items.clear();
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getChildrenByClass(Class<T> clazz) {
		List<T> result = new ArrayList<T>();
		// The unchecked cast holds because collectByClass adds only instances of clazz.
		collectByClass(this, clazz, (List<Object>) result);
		return result;
	}

	private static void collectByClass(BaseItem parent, Class<?> clazz, List<Object> result) {
		// Depth-first with parents before their children, including matches nested under matches;
		// this node itself is not tested.
		if (parent.items == null) {
			return;
		}
		for (BaseItem child : parent.items) {
			if (clazz.isInstance(child)) {
				result.add(child);
			}
			collectByClass(child, clazz, result);
		}
	}

	public List<BaseItem> getChildItemByClass(Class<?>... classes) {
		// With no stop classes, the whole subtree is searched.
		return getChildItemByClass(classes, new Class<?>[0]);
	}

	public List<BaseItem> getChildItemByClass(Class<?>[] classes, Class<?>[] stopClasses) {
		List<BaseItem> result = new ArrayList<BaseItem>();
		collectChildItems(this, classes, stopClasses, result);
		return result;
	}

	private static void collectChildItems(BaseItem parent, Class<?>[] classes, Class<?>[] stopClasses,
			List<BaseItem> result) {
		if (parent.items == null) {
			return;
		}
		for (BaseItem child : parent.items) {
			// A child can both match and stop: it is added, and only its descendants are skipped.
			// With classes {A} and stop {A}, only the top-most A nodes come back.
			if (isInstance(classes, child)) {
				result.add(child);
			}
			if (!isInstance(stopClasses, child)) {
				collectChildItems(child, classes, stopClasses, result);
			}
		}
	}

	private static boolean isInstance(Class<?>[] classes, Object item) {
		// A null array or null entries match nothing.
		if (classes == null) {
			return false;
		}
		for (Class<?> clazz : classes) {
			if (clazz != null && clazz.isInstance(item)) {
				return true;
			}
		}
		return false;
	}

	public IScript getObjectByName(String name) {
		if (name == null || items == null) {
			return null;
		}
		// Two passes, so a code match among the children wins over an earlier name match. Only
		// direct children are searched.
		for (BaseItem item : items) {
			if (name.equals(item.getCode())) {
				return item;
			}
		}
		for (BaseItem item : items) {
			if (name.equals(item.getName())) {
				return item;
			}
		}
		return null;
	}

	public Double getValueByName(String name) {
		// Values that cannot be read as numbers, such as text abc or a nested object, give null
		// instead of an exception. Numeric text such as 2.5 gives 2.5.
		if (extendProps == null || name == null || !extendProps.containsKey(name)) {
			return null;
		}
		try {
			return extendProps.getDouble(name);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public void getVariables(VariableMap varMap) {
		if (extendProps == null) {
			return;
		}
		// Only entries readable as numbers become variables; the others are skipped.
		for (String key : extendProps.keySet()) {
			Double value = getValueByName(key);
			if (value != null) {
				varMap.put(key, value);
			}
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so the copy keeps the original's owner. Only the
		// cloned children below are re-owned.
		BaseItem result = (BaseItem) super.clone();
		if (extendProps != null) {
			// The property object is copied, so adding or removing keys on one node leaves the
			// other alone.
			result.extendProps = extendProps.clone();
		}
		if (items != null) {
			result.items = new ArrayList<BaseItem>();
			// Recursive: each child clones its own subtree and is then owned by the copy.
			for (BaseItem item : items) {
				BaseItem copy = (BaseItem) item.clone();
				copy.setOwner(result);
				result.items.add(copy);
			}
		}
		return result;
	}
}
