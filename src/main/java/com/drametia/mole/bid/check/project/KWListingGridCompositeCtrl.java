/*
 * Holds the command and validation logic behind the right-hand listing grid composite, and uses
 * that composite for selection, command execution, the grid, the viewer and the project. `move`
 * and `delCommand` only build undoable commands and return them, or return null when a check or a
 * confirmation fails. The caller is left to execute them. `doOperation` handles the add, insert
 * and replace picks that arrive from the selection dialog. It first runs the caption and replace
 * checks, executes the chosen command through the composite, then refreshes and selects the new
 * cost item and returns its row. The remaining methods look up listings by code or name, or test
 * listings for children.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.command.quota.CiteEnterpriseQuotaCommand;
import com.drametia.atom.shell.command.speclisting.CostItemDeleteCommand;
import com.drametia.atom.shell.command.speclisting.DeleteCaptionCommand;
import com.drametia.atom.shell.command.speclisting.InsertListingQuotaCommand;
import com.drametia.atom.shell.command.speclisting.MoveCaptionCommand;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.atom.shell.command.speclisting.ReplaceListingQuotaCommand;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.speclisting.ListingGridCompositeUtil;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseQuotaDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.widget.intf.OperateType;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

public class KWListingGridCompositeCtrl {
    /**
     * 列表锁定类型 <br>
     */
    public enum LockType {
        /**
         * 锁全部
         */
        LISTING_LOCK, /**
         * 锁编码
         */
        CODE_LOCK, /**
         * 锁名称
         */
        NAME_LOCK, /**
         * 锁特征
         */
        FEATURE_LOCK, /**
         * 锁清单量
         */
        LISTING_QTY_LOCK, /**
         * 锁单位
         */
        UNIT_LOCK, /**
         * 排序锁
         */
        ORDER_LOCK
    }

    /**
     * The shared grid composite; every method that shows results or reads the current selection
     * goes through it, so it must not be null.
     */
    private KWDialogRightListingGridComposite gridComposite;

    public KWListingGridCompositeCtrl(KWDialogRightListingGridComposite gridComposite) {
        this.gridComposite = gridComposite;
    }

    /**
     * Returns null when `canMove` refuses, so callers must check for null before executing; the
     * boolean becomes an UP or DOWN direction.
     */
    public UndoableCommand move(BaseItem moveItem, boolean up, Project project) {
        if (!canMove(moveItem, up, project)) {
            return null;
        }
        MoveUpAndDownCommand.Direction direction;
        if (up) {
            direction = MoveUpAndDownCommand.Direction.UP;
        } else {
            direction = MoveUpAndDownCommand.Direction.DOWN;
        }
        return buildMoveItemCommand(moveItem, direction);
    }

    /**
     * Items that provide a level are moved with `MoveCaptionCommand`, and every other item is
     * moved with `MoveUpAndDownCommand`.
     */
    private UndoableCommand buildMoveItemCommand(BaseItem baseItem, MoveUpAndDownCommand.Direction direction) {
        if (baseItem instanceof IBaseItemLevelProvider) {
            return new MoveCaptionCommand((IBaseItemLevelProvider)baseItem, direction);
        } else {
            return new MoveUpAndDownCommand(baseItem, direction);
        }
    }

    /**
     * The first refusal shows an information message; the second, for an item whose owner is not a
     * `BaseItem`, returns false without telling the user.
     */
    private boolean canMove(BaseItem firstElement, boolean up, Project project) {
        MoveUpAndDownCommand.Direction direction;
        if (up) {
            direction = MoveUpAndDownCommand.Direction.UP;
        } else {
            direction = MoveUpAndDownCommand.Direction.DOWN;
        }
        if (!ListingGridCompositeUtil.canMove(firstElement, direction)) {
            DialogAssistant.openInfomation("在工程中无法执行移动!");
            return false;
        }
        if (!(firstElement.getOwner() instanceof BaseItem)) {
            return false;
        }

        return true;
    }

    /**
     * Returns null when the user declines the confirmation or when `delete` builds no command.
     */
    public UndoableCommand delCommand(BaseItem seBaseItem) {
        if (!DialogAssistant.openConfirm("确定要删除么？")) {
            return null;
        }
        return delete(seBaseItem);
    }

    /**
     * A `Caption` is deleted as a one-element list. Any other item needs the grid's currently
     * selected cost item as context, and yields null when there is none.
     */
    private UndoableCommand delete(BaseItem selectedItem) {
        if (selectedItem instanceof Caption) {

            List<Caption> captions = new ArrayList<Caption>();
            captions.add((Caption)selectedItem);
            return new DeleteCaptionCommand(captions, true);
        }

        List<BaseItem> baseItems = new ArrayList<BaseItem>();
        baseItems.add(selectedItem);

        CostItem costItem = gridComposite.getCurrentSelCostem();
        if (costItem != null) {
            return new CostItemDeleteCommand(baseItems, costItem);
        }

        return null;
    }

    /**
     * The dialog is fetched for listing selection with the given operation type, and its picks are
     * delivered back to the grid composite.
     */
    public void openSelDialog(OperationType operationType) {
        SelectionDialog.SelectionType selectionType = SelectionDialog.SelectionType.LISTING;
        SelectionDialog dialog = SelectionDialog.getInstance(selectionType, operationType);
        dialog.setSelectionDialogReceiver(gridComposite);
        dialog.open();
    }

    /**
     * Applies three checks in order, each showing its own message and returning false. First,
     * insert of a listing-type element with a `Caption` as target. Second, any listing-type
     * element on a `Caption` whose first direct child is a `Caption`; only that first child is
     * examined. Third, a target that is a `GridItemCreator` still creating a `Caption`. Example:
     * ADD of a `ListingDataModel` on a caption whose children are [Caption, Listing] fails the
     * second check. Elements that are neither `ListingDataModel` nor citing enterprise listings
     * pass every check.
     */
    public boolean canInsertOrAdd(Object data, Object element, OperationType operationType) {
        if ((element instanceof ListingDataModel || isCiteEnterpriseListing(element))
            && operationType == OperationType.INSERT && data instanceof Caption) {
            DialogAssistant.openInfomation("不能在章节前插入清单。");
            return false;
        }
        if (data instanceof Caption && (element instanceof ListingDataModel || isCiteEnterpriseListing(element))) {
            Caption caption = (Caption)data;
            List<BaseItem> directChildren = caption.getDirectChildren();
            if (!CollectionUtil.isEmpty(directChildren) && directChildren.get(0) instanceof Caption) {
                DialogAssistant.openInfomation("当前章节包含子章节，不能在章节前添加/插入清单。");
                return false;
            }
        }
        if ((element instanceof ListingDataModel || isCiteEnterpriseListing(element))
            && data instanceof GridItemCreator
            && ((GridItemCreator)data).getCreateType() == Caption.class) {
            DialogAssistant.openInfomation("尚未输入的章节不能添加清单。");
            return false;
        }

        return true;
    }

    /**
     * 判断是否为企事业清单，并且为引用模式
     */
    public boolean isCiteEnterpriseListing(Object element) {
        // An `EnterpriseListingDataModel` counts as a cited listing only while the global
        // only-put-quotas parameter is off; when it is on, the method returns false.
        if (element instanceof EnterpriseListingDataModel && !GlobalParamsUtils.isOnlyPutQuotas()) {
            return true;
        }
        return false;
    }

    /**
     * A `ListingDataModel` is returned as is. An enterprise model is copied field by field into a
     * new `ListingDataModel` covering id, listing def, name, number, section code and unit. Any
     * other input yields null.
     */
    public ListingDataModel genListingDataModel(Object element) {
        if (element instanceof ListingDataModel) {
            return (ListingDataModel)element;
        }
        if (element instanceof EnterpriseListingDataModel) {
            EnterpriseListingDataModel dataModel = (EnterpriseListingDataModel)element;
            ListingDataModel model = new ListingDataModel();
            model.setId(dataModel.getId());
            model.setListingDef(dataModel.getListingDef());
            model.setName(dataModel.getName());
            model.setNumber(dataModel.getNumber());
            model.setSectionCode(dataModel.getSectionCode());
            model.setUnit(dataModel.getUnit());
            return model;
        }
        return null;
    }

    /**
     * 执行操作命令 <br>
     * @return 返回执行命令后产生的清单所在行；取消操作时返回 -1，未产生清单时返回 0
     */
    public int doOperation(Object element, OperationType operationType, Object data, String sysUnit) {
        // Stays null unless an executed command produced a cost item, which makes the method
        // return 0.
        CostItem item = null;
        switch (operationType) {
            // Enterprise quota models are cited through `CiteEnterpriseQuotaCommand`; everything
            // else goes through `InsertListingQuotaCommand`. The cost item is read only after
            // `execute` has run the command.
            case ADD:
                if (element instanceof EnterpriseQuotaDataModel) {
                    // 引用企事业定额
                    CiteEnterpriseQuotaCommand addCommand =
                        new CiteEnterpriseQuotaCommand(data, (EnterpriseQuotaDataModel)element, OperateType.ADD,
                            sysUnit);
                    gridComposite.execute(addCommand);
                    item = addCommand.getCostItem();
                } else {
                    InsertListingQuotaCommand addCommand =
                        new InsertListingQuotaCommand(data, element, OperateType.ADD, sysUnit);
                    gridComposite.execute(addCommand);
                    item = addCommand.getCostItem();
                }
                break;
            case INSERT:
                // A caption veto returns -1 before any command is built or executed.
                if (!canInsertListingAtCaption(data, element)) {
                    return -1;
                }
                if (element instanceof EnterpriseQuotaDataModel) {
                    // 引用企事业定额
                    CiteEnterpriseQuotaCommand addCommand =
                        new CiteEnterpriseQuotaCommand(data, (EnterpriseQuotaDataModel)element, OperateType.INSERT,
                            sysUnit);
                    gridComposite.execute(addCommand);
                    item = addCommand.getCostItem();
                } else {
                    InsertListingQuotaCommand insertCommand =
                        new InsertListingQuotaCommand(data, element, OperateType.INSERT, sysUnit);
                    gridComposite.execute(insertCommand);
                    item = insertCommand.getCostItem();
                }
                break;
            case REPLACE:
                // `openReplaceConfirm` returns false both when the user declines and when the
                // target and element cannot be replaced at all; for example, a `Caption` target
                // returns -1 without any prompt.
                if (!openReplaceConfirm(data, element)) {
                    return -1;
                }
                if (element instanceof EnterpriseListingDataModel) {
                    if (GlobalParamsUtils.isOnlyPutQuotas()) {
                        // 只放置企事业定额子目
                        ReplaceListingQuotaCommand replaceCommand =
                            new ReplaceListingQuotaCommand(data, element, sysUnit);
                        gridComposite.execute(replaceCommand);
                        item = replaceCommand.getCostItem();
                    } else {
                        // 引用企事业清单替换当前清单
                        ReplaceListingQuotaCommand command = new ReplaceListingQuotaCommand(data, element, sysUnit);
                        gridComposite.execute(command);
                        item = command.getCostItem();
                    }
                } else {
                    ReplaceListingQuotaCommand replaceCommand = new ReplaceListingQuotaCommand(data, element, sysUnit);
                    gridComposite.execute(replaceCommand);
                    item = replaceCommand.getCostItem();
                }
                break;
            // Any other operation type leaves `item` null, so the method returns 0.
            default:
                break;
        }
        if (item == null) {
            return 0;
        }
        // The viewer is refreshed first so the new cost item has a grid row to be found and
        // selected.
        gridComposite.refreshGridViewer();
        selectLastAddItem(item);
        Grid grid = gridComposite.getGrid();
        // The lookup happens after selection so that the returned index matches the current grid
        // rows; an item with no row returns 0.
        GridItem findItem = GridUtil.findItem(grid, item);

        if (findItem == null) {
            return 0;
        }

        return grid.indexOf(findItem);
    }

    /**
     * Clears the selection before the null check, so a null item simply leaves nothing selected. A
     * `Listing` is expanded two levels so its child rows are visible, then its row gets both focus
     * and selection.
     */
    public void selectLastAddItem(CostItem item) {
        Grid grid = gridComposite.getGrid();
        grid.deselectAll();

        GridTreeViewer gridTreeViewer = gridComposite.getGridTreeViewer();
        gridTreeViewer.refresh();

        if (item == null) {
            return;
        }
        if (item instanceof Listing) {
            gridTreeViewer.expandToLevel(item, 2);
        }

        GridItem targetItem = GridUtil.findItem(grid, item);
        if (targetItem == null) {
            return;
        }

        grid.setFocusItem(targetItem);
        int index = grid.indexOf(targetItem);
        grid.select(index);

    }

    /**
     * 获取同编码或者同名称的清单
     */
    public List<Listing> getSameCodeOrNameListing(Listing curListing) {
        Project project = gridComposite.getProject();
        if (project == null) {
            // 获取当前活动tab 的project
            project = ProjectHelperManager.getInstance().getActiveProject();
        }
        List<Listing> listings = project.getChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(listings)) {
            return null;
        }
        List<Listing> item = new ArrayList<Listing>();
        for (Listing listing : listings) {
            if (curListing == listing) {
                continue;
            }
            if (curListing.getCode().equals(listing.getCode())
                || StringUtil.sameStr(curListing.getName(), listing.getName())) {
                item.add(listing);
            }
        }
        return item;
    }

    /**
     * Prompts only when replacing a `Listing` with a listing-type element; every other combination
     * returns false without asking.
     */
    private boolean openReplaceConfirm(Object data, Object element) {
        if (data instanceof Listing && (element instanceof ListingDataModel || isCiteEnterpriseListing(element))) {
            return DialogAssistant.openConfirm("确认替换当前清单？");
        }

        return false;
    }

    /**
     * Applies only to listing-type elements on a `Caption`. The owner is cast to `BaseItem`, and
     * the checks run in order: a caption at index 0 of its owner is refused before its level is
     * looked at, and a level-0 caption is refused next.
     */
    private boolean canInsertListingAtCaption(Object data, Object element) {
        // 首个章节前不能插入清单
        if (data instanceof Caption && (element instanceof ListingDataModel || isCiteEnterpriseListing(element))) {
            Caption caption = (Caption)data;
            BaseItem owner = (BaseItem)caption.getOwner();
            if (owner.indexOf(caption) == 0) {
                DialogAssistant.openInfomation("不能插入清单。");
                return false;
            }
            // 分部下不能插入
            if (caption.getLevel() == 0) {
                DialogAssistant.openInfomation("分部工程不能插入清单。");
                return false;
            }

        }
        return true;
    }

    /**
     * Returns false for null or empty input and stops at the first listing that has children.
     */
    public boolean hasChildren(List<Listing> listings) {
        boolean hasChildren = false;
        if (CollectionUtil.isEmpty(listings)) {
            return hasChildren;
        }
        for (Listing listing : listings) {
            if (listing.hasChildren()) {
                hasChildren = true;
                break;
            }
        }
        return hasChildren;
    }

}
