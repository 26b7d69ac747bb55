/*
 * Searches the active workbench window's menu bar and cool bar for contribution items by id,
 * unwrapping wrappers and recursing into submenus and tool bars, then sets enablement or tooltips
 * on the matching actions. It also reverses runs of menu items between separators, and shows or
 * hides action sets on the active page. It relies on internal workbench classes reached through
 * WorkbenchIntenalUtil.
 */
package com.drametia.basic.ui.workbench;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.ui.internal.WWinPluginAction;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchWindow;

/** Finds the plug-in actions and menus the workbench made from plugin.xml, and switches them or their action sets. */
public class ActionInternalUtil {

	/** The workbench's plug-in action with the id, or null. */
	public static WWinPluginAction getAction(String actionId) {
		// Several actions may share the id, and the first WWinPluginAction found, menu bar before
		// cool bar, is returned.
		for (IAction action : findActions(actionId)) {
			if (action instanceof WWinPluginAction) {
				return (WWinPluginAction) action;
			}
		}
		return null;
	}

	/** Every action with the id in the menu bar and the tool bars (an action may appear in both). */
	private static List<IAction> findActions(String actionId) {
		List<IAction> actions = new ArrayList<IAction>();
		WorkbenchWindow window = WorkbenchIntenalUtil.getActiveWorkbenchWindow();
		// No window or a null id gives an empty list, so the setters below do nothing.
		if (window == null || actionId == null) {
			return actions;
		}
		collectActions(window.getMenuManager(), actionId, actions);
		if (window.getCoolBarManager2() != null) {
			collectActions(window.getCoolBarManager2(), actionId, actions);
		}
		return actions;
	}

	private static void collectActions(IContributionManager manager, String actionId, List<IAction> actions) {
		for (IContributionItem item : manager.getItems()) {
			IContributionItem inner = item;
			// Items may be wrapped in several SubContributionItem layers, and only the innermost
			// is tested.
			while (inner instanceof SubContributionItem) {
				inner = ((SubContributionItem) inner).getInnerItem();
			}
			if (inner instanceof ActionContributionItem) {
				IAction action = ((ActionContributionItem) inner).getAction();
				// Matches either the action's id or the item's id.
				if (actionId.equals(action.getId()) || actionId.equals(inner.getId())) {
					// The same action can sit in both the menu and a tool bar, so it is kept only
					// once.
					if (!actions.contains(action)) {
						actions.add(action);
					}
				}
			} else if (inner instanceof IContributionManager) {
				collectActions((IContributionManager) inner, actionId, actions);
			} else if (inner instanceof ToolBarContributionItem) {
				collectActions(((ToolBarContributionItem) inner).getToolBarManager(), actionId, actions);
			}
		}
	}

	public static void setActionEnable(String actionId, boolean enable) {
		for (IAction action : findActions(actionId)) {
			action.setEnabled(enable);
		}
	}

	public static void setToolTipText(String actionId, String text) {
		for (IAction action : findActions(actionId)) {
			action.setToolTipText(text);
		}
	}

	/** Enables or disables each action of the list. */
	public static void setMenusetEnable(List<String> actionIds, boolean enable) {
		if (actionIds == null) {
			return;
		}
		for (String actionId : actionIds) {
			setActionEnable(actionId, enable);
		}
	}

	/** The menu with the id in the menu bar (searched at every depth), or null. */
	public static MenuManager getMenuManager(String menuId) {
		WorkbenchWindow window = WorkbenchIntenalUtil.getActiveWorkbenchWindow();
		if (window == null) {
			return null;
		}
		return findMenu(window.getMenuManager(), menuId);
	}

	private static MenuManager findMenu(IContributionManager manager, String menuId) {
		for (IContributionItem item : manager.getItems()) {
			IContributionItem inner = item;
			while (inner instanceof SubContributionItem) {
				inner = ((SubContributionItem) inner).getInnerItem();
			}
			if (inner instanceof MenuManager) {
				// A menu's own id is checked before its submenus, and each menu is searched fully
				// before the next, so the first match in depth-first order wins.
				if (menuId.equals(inner.getId())) {
					return (MenuManager) inner;
				}
				MenuManager found = findMenu((MenuManager) inner, menuId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Puts the action items of the menu back in the order of plugin.xml: the workbench adds the actions of
	 * an action set in reverse, so each run of items between separators is reversed.
	 */
	public static void reOrderMenuItem(String menuId) {
		MenuManager menu = getMenuManager(menuId);
		if (menu == null) {
			return;
		}
		IContributionItem[] items = menu.getItems();
		List<IContributionItem> ordered = new ArrayList<IContributionItem>();
		List<IContributionItem> run = new ArrayList<IContributionItem>();
		for (IContributionItem item : items) {
			// Separators and group markers end a run and keep their place.
			if (item.isSeparator() || item.isGroupMarker() || item instanceof Separator) {
				// For example, A B | C D becomes B A | D C, and calling this twice brings back the
				// first order.
				for (int i = run.size() - 1; i >= 0; i--) {
					ordered.add(run.get(i));
				}
				run.clear();
				ordered.add(item);
			} else {
				run.add(item);
			}
		}
		// Flushes the run that follows the last separator.
		for (int i = run.size() - 1; i >= 0; i--) {
			ordered.add(run.get(i));
		}
		// The items are re-added in the new order, and update(true) rebuilds the menu widgets to
		// match.
		menu.removeAll();
		for (IContributionItem item : ordered) {
			menu.add(item);
		}
		menu.update(true);
	}

	public static void showActionSet(String[] actionSetIds) {
		WorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		// Without an active page, nothing is shown or hidden.
		if (page == null) {
			return;
		}
		for (String id : actionSetIds) {
			page.showActionSet(id);
		}
	}

	public static void hideActionSet(String[] actionSetIds) {
		WorkbenchPage page = WorkbenchIntenalUtil.getActiveWorkbenchPage();
		if (page == null) {
			return;
		}
		for (String id : actionSetIds) {
			page.hideActionSet(id);
		}
	}

}
