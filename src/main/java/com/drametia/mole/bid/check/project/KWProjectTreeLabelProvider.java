package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.basic.ui.util.ColorUtils;

import org.eclipse.nebula.jface.gridviewer.GridColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * @ClassName: KWProjectTreeLabelProvider
 * @Description: 造价面板工程树标签提供器
 */
public class KWProjectTreeLabelProvider extends GridColumnLabelProvider {

	/**
	 * 工程造价清单比对控制
	 */
	private ListingCompareCtrl listingCompareCtrl = new ListingCompareCtrl();

	/**
	 * @Title: setProject 
	 * @Description: 设置造价对象，以供构造对比控制类使用
	 * @param project
	 */
	public void setProject(Project project) {
		// setProject switches on the comparison options, so call it before the tree is painted.
		listingCompareCtrl.setProject(project);
	}
	
	/**
	 * @Title: setKwDialogCenterComposite 
	 * @Description: 设置ZB中间数据List面板，以供构造对比控制类使用
	 * @param kwDialogCenterComposite
	 */
	public void setKwDialogCenterComposite(KWDialogCenterListingGridComposite kwDialogCenterComposite) {
		// Without a panel, compare returns true and no row is drawn red.
		listingCompareCtrl.setKwDialogCenterComposite(kwDialogCenterComposite);
	}

	/**
	 * @Title: getText 
	 * @Description: 获取文本
	 * @param element
	 * @return
	 */
	@Override
	public String getText(final Object element) {
		if (element instanceof CostItem) {
			CostItem costItem = (CostItem) element;
			return costItem.getName();
		}
		// Elements that are not CostItems show no text.
		return null;
	}

	/**
	 * @Title: getImage 
	 * @Description: 获取图像
	 * @param element
	 * @return
	 */
	@Override
	public Image getImage(final Object element) {
		return null;
	}

	/**
	 * @Title: getForeground 
	 * @Description: 获取前景颜色
	 * @param element
	 * @return
	 */
	@Override
	public Color getForeground(Object element) {
		if (element instanceof SpecListing || element instanceof GrpListing || element instanceof StepCost
				|| element instanceof Caption) {
			// Only structure rows are compared. A mismatch anywhere among their listings turns the
			// text red. Returning null keeps the viewer's default color.
			boolean isSame = listingCompareCtrl.compare((CostItem) element);
			return isSame ? null : ColorUtils.COLOR_RED;
		}
		return null;
	}

	/**
	 * @Title: getBackground 
	 * @Description: 获取背景颜色
	 * @param element
	 * @return
	 */
	@Override
	public Color getBackground(Object element) {
		return null;
	}

	/**
	 * @Title: getFont 
	 * @Description: 获取字体
	 * @param element
	 * @return
	 */
	@Override
	public Font getFont(Object element) {
		return null;
	}

}
