/*
 * Base for the correction dialog's grids. It keeps the dialog and the project taken from it when
 * constructed, and makes fixed-width buttons, including expand and collapse. It also builds
 * regular expressions that match the relative index path of a selected cost item. A comparator
 * orders such dot-separated index paths.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.StringUtil;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

/**
 *
 * 校对对话框中挂接相关表格的基类
 * @see BaseGridComposite
 */
public class KWGridComposite extends BaseGridComposite {

	protected CorrigendumDialog corrigendumDialog;
	/**
	 * Read once from the dialog in the constructor.
	 */
	protected Project project;

	public KWGridComposite(Composite parent, String schemeName, CorrigendumDialog corrigendumDialog, int style) {
		super(parent, schemeName, style);
		this.corrigendumDialog = corrigendumDialog;
		this.project = corrigendumDialog.getProject();
	}

	public Project getProject() {
		return project;
	}

	protected void createExpandAndCollapseBtn(Composite btnCom) {
		createBtn(btnCom, "展开", addExpandOrCollapsepaListener(true));
		createBtn(btnCom, "折叠", addExpandOrCollapsepaListener(false));
	}

	private SelectionListener addExpandOrCollapsepaListener(final boolean isExpand) {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(isExpand) {
					gridTreeViewer.expandAll();
				} else {
					gridTreeViewer.collapseAll();
				}
			}
		};
	}
	
	protected HButton createBtn(Composite btnCom, String text, SelectionListener selectionListener) {
		HButton btn = WidgetFactory.createButton(btnCom, text, selectionListener);
		// Width hint of 80 pixels; -1 keeps the default height.
		GridDataFactory.fillDefaults().hint(80, -1).applyTo(btn);
		return btn;
	}
	
	/**
	 * Unit-cost projects use caption paths; other projects get a pattern only for a SpecListing
	 * and null otherwise.
	 */
	protected Pattern getPath(CostItem selCostem) {
		if (project.isUnitCost()) {
			return getUnitPath(selCostem);
		}
		return FBPath(selCostem);
	}
	
	private Pattern FBPath(CostItem selCostem) {
		if (!(selCostem instanceof SpecListing)) {
			return null;
		}
		UnitProject unitProject = (UnitProject) selCostem.getOwnerByClass(UnitProject.class);
		String path = CostUtil.getRelativePath(unitProject);
		int index = unitProject.indexOf(selCostem);
		// Example: if the unit project's relative path is "2.3" and the item is at index 4, this
		// gives "2.3.4.[0,1]", where "[0,1]" is a character class matching '0', ',' or '1'.
		path = path + "." + index + ".[0,1]";
		// Dots are escaped after all parts are joined, so each one matches only a literal dot; the
		// character class has no dots to harm.
		path = path.replace(".", "\\.");
		return Pattern.compile(path);
	}
	
	private Pattern getUnitPath(CostItem selCostem) {
		String path = "";
		// Example: a non-FBFX caption at index 3 in unit path "1.2" gives "1\.2\.3\.1". A
		// GrpListing gives "1\.2\.\d{0,}\.0", matching any caption index under it. Other item
		// types give null.
		if (selCostem instanceof Caption) {
			Caption caption = (Caption) selCostem;
			int index = getCaptionIndex(caption);
			String postFix = String.valueOf(index);
			if (caption.isFBFX()) {
				postFix += "." + "0"; // 在"."后面加0表示是分部分项标题
			} else {
				postFix += "." + "1"; // 在"."后面加1表示是措施标题
			}
			path = genCaptionPath(caption.getOwnerItemByClass(UnitProject.class), postFix);
		} else if (selCostem instanceof GrpListing) {
			path = genCaptionPath(selCostem.getOwnerItemByClass(UnitProject.class), "\\d{0,}.0");
		} else if (selCostem instanceof StepCost) {
			path = genCaptionPath(selCostem.getOwnerItemByClass(UnitProject.class), "\\d{0,}.1");
		}
		if (StringUtil.isEmpty(path)) {
			return null;
		}
		path = path.replace(".", "\\.");
		return Pattern.compile(path);
	}

	/**
	 * Index among only the Caption children of the owning group or step cost, as listed by
	 * CalcUtil.getItems; indexOf gives -1 if absent.
	 */
	protected int getCaptionIndex(Caption caption) {
		if (caption.isFBFX()) {
			BaseItem grpListing = caption.getOwnerItemByClass(GrpListing.class);
			List<Caption> captions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems((CostItem) grpListing, 0), Caption.class);
			return captions.indexOf(caption);
		} else {
			BaseItem stepCost = caption.getOwnerItemByClass(StepCost.class);
			List<Caption> captions = TypeCastUtil.filterAndCastToType(CalcUtil.getItems((CostItem) stepCost, 0), Caption.class);
			return captions.indexOf(caption);
		}
	}

	/**
	 * 获取标题路径
	 * @param item 所属单位工程
	 * @param postFix 路径后缀
	 * @return String
	 */
	protected String genCaptionPath(BaseItem item, String postFix) {
		// A null or non-CostItem owner yields "", which makes getUnitPath return null.
		if (!(item instanceof CostItem)) {
			return "";
		}
		CostItem parent = (UnitProject) item;
		return CostUtil.getRelativePath(parent) + (StringUtil.isEmpty(postFix) ? "" : "." + postFix);
	}
	
	protected class PathComparator implements Comparator<String> {

		@Override
		public int compare(String path1, String path2) {
			return compareIndexPath(path1, path2);
		}
	}
	
	/**
	 * Paths with fewer segments sort first whatever their values, so "9.9" comes before "1.1.1".
	 * Equal-length paths compare numerically segment by segment, so "1.10" follows "1.9". Every
	 * segment must parse as an integer or Integer.valueOf throws.
	 */
	private int compareIndexPath(String path, String anotherPath) {
		String[] idx = path.split("\\.");
		String[] anotherIdx = anotherPath.split("\\.");
		if (idx.length != anotherIdx.length) {
			return Integer.valueOf(idx.length).compareTo(Integer.valueOf(anotherIdx.length));
		}
		int result = 0;
		for (int i = 0; i < idx.length; i++) {
			result = Integer.valueOf(idx[i]).compareTo(
					Integer.valueOf(anotherIdx[i]));
			if (result != 0) {
				break;
			}
		}
		return result;
	}
}
