/*
 * Builds two workbench menus: the File menu's recent-files submenu and the Help menu's
 * regulation-document entries. iniRecentOpenMenu reads the recent list from recentProjects.xml in
 * the server config path and stores it in ProjectHelperManager. buildRecentOpenMenu reads that
 * stored list back, so the recent-file entries it shows come from the last iniRecentOpenMenu call.
 * The Help menu gets the PDFs found directly in the workbench rule-document folder, then one
 * submenu for each visible subfolder that holds PDFs.
 */
package com.drametia.mole.molemanager.frame;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.project.RecentFileModel;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.SimpleXMLParser;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.molemanager.filemanage.action.OpenRecentFileAction;
import com.drametia.mole.molemanager.ui.action.OpenRuleDocAction;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tuple.Tuples;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.actions.ActionFactory;

public class MenuHandler {
	/**
	 * Cap on recent entries; the submenu size is checked before each add, so at most eight appear.
	 */
	private static final int maxsize = 8;

	/**
	 * Loads the list from disk and stores it where buildRecentOpenMenu reads it; the stored list
	 * is null when the XML file does not exist.
	 */
	public static void iniRecentOpenMenu() {
		List<RecentFileModel> recentFiles = getRecentfFileNames();
		ProjectHelperManager.getInstance().setRecentFiles(recentFiles);
	}

	/**
	 * 最近打开菜单项
	 */
	public static void buildRecentOpenMenu() {
		HyLogUtil.logInfo("构建主程序最近打开菜单项");

		MenuManager fileMenu = ActionInternalUtil
				.getMenuManager("com.drametia.atom.shell.fileMenu");
		if (fileMenu == null) {
			return;
		}

		// Drops the submenu left by an earlier build, found by its id "current", so rebuilding
		// does not stack duplicate submenus; the break stops at the first match.
		for (int i = 0; i < fileMenu.getItems().length; i++) {
			IContributionItem citem = fileMenu.getItems()[i];
			if ("current".equals(citem.getId())) {
				fileMenu.remove(citem);
				break;
			}
		}

		MenuManager mgrAdd = new MenuManager("最近打开", "current");
		List<RecentFileModel> datas = ProjectHelperManager.getInstance()
				.getRecentFiles();
		// 1-based mnemonic counter that advances only when an entry is added, so skipped entries
		// leave no gap in the numbering.
		int j = 1;
		if ((datas != null) && (datas.size() > 0)) {
			for (int i = 0; i < datas.size(); ++i) {
				RecentFileModel pdm = datas.get(i);
				// Entries recorded for another application type are skipped.
				if (ApplicationInfo.ApplicationType == pdm.getAppType()) {
					if (mgrAdd.getSize() >= maxsize) {
						break;
					}

					ActionFactory.IWorkbenchAction action = new OpenRecentFileAction(pdm.getFilePath()
							+ File.separator + pdm.getFileName(),
							1);

					if (pdm.getName() == null) {
						pdm.setName("");
					}
					// With j=1, path "D:\a&b" and file "x.zb", the title is "&1.(D:\a&&b\x.zb)";
					// the leading & makes the digit the mnemonic, and doubling keeps literal
					// ampersands from being read as mnemonics.
					String titile = String.format("&%s.(%s%s)", String.valueOf(j), pdm
									.getFilePath().replaceAll("&", "&&"),
							File.separator
									+ pdm.getFileName().replaceAll("&", "&&"));
					action.setText(titile);
					mgrAdd.add(action);
					++j;
				}
			}
		}

		// Both inserts target the exit action, so the order ends up submenu, separator, exit.
		fileMenu.insertBefore("com.drametia.atom.shell.exitAction", mgrAdd);
		fileMenu.insertBefore("com.drametia.atom.shell.exitAction", new Separator());
	}

	@SuppressWarnings("unchecked")
	protected static List<RecentFileModel> getRecentfFileNames() {
		String filePath = SystemPathInfo.getServerConfigPath() + File.separator
				+ "recentProjects.xml";
		if (!FileUtil.fileExist(filePath)) {
			return null;
		}

		List<RecentFileModel> recentProjects = new ArrayList<RecentFileModel>();
		File fileAppType = new File(filePath);
		try {
			Tuples<String, String> filedNameTuples = new Tuples<String, String>();
			filedNameTuples.add("appType", "appType");
			filedNameTuples.add("name", "name");
			filedNameTuples.add("fileName", "fileName");
			filedNameTuples.add("filePath", "filePath");

			recentProjects = SimpleXMLParser.parse(
					fileAppType.getPath(),
					"com.drametia.workbench.extend.model.RecentProjectModel",
					RecentFileModel.class, filedNameTuples, new Class<?>[] {
							Integer.class, String.class, String.class,
							String.class });
		} catch (Exception e) {
			HyLogUtil.logError(e.getMessage());
		}
		return recentProjects;
	}

	/**
	 * Adds a separator, then the top-level PDFs as plain items, then one submenu per area folder;
	 * folders without PDFs get no submenu.
	 */
	public static void buildHelpPolicyDocMenus() {
		MenuManager helpMenu = ActionInternalUtil
				.getMenuManager("com.drametia.mole.commonui.helpmenu");
		if (helpMenu == null) {
			return;
		}

		File ruleDocDir = getRuleDocDir();
		if (!ruleDocDir.exists()) {
			return;
		}

		helpMenu.add(new Separator());

		List<File> docs = searchRuleDocs(ruleDocDir);
		createDocActions(helpMenu, docs);
		File[] areas = searchRuleDocArea();
		for (File area : areas) {
			String name = area.getName();
			List<File> areaDocs = searchRuleDocs(area);
			if (!areaDocs.isEmpty()) {
				String menuName = name + "地区相关政策法规";
				// The folder named "全国" gets a fixed label instead of the area-suffixed one.
				if ("全国".equals(name)) {
					menuName = "国家标准";
				}
				MenuManager mgrArea = new MenuManager(menuName);
				createDocActions(mgrArea, areaDocs);
				helpMenu.add(mgrArea);
			}
		}
	}

	/**
	 * Each document becomes an action titled by FileUtil.getTrueFileName of its path, with the
	 * history icon; this is used for the Help menu itself and for each area submenu.
	 */
	private static void createDocActions(MenuManager helpMenu, List<File> docs) {
		for (File doc : docs) {
			ActionFactory.IWorkbenchAction action = new OpenRuleDocAction(doc);

			action.setText(FileUtil.getTrueFileName(doc.getPath()));
			action.setImageDescriptor(ImageDescriptor
					.createFromImage(ShareIcons
							.getIcons("history.gif")));

			helpMenu.add(action);
		}
	}

	private static File getRuleDocDir() {
		return new File(SystemPathInfo.getWorkBenchPath(), "法规文件");
	}

	private static List<File> searchRuleDocs(File rootFile) {
		return FileUtil.getFiles(rootFile.getPath(), ".pdf", false);
	}

	private static File[] searchRuleDocArea() {
		File root = getRuleDocDir();
		return root.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Only visible directories count as areas; plain files and hidden folders are left
				// out.
				if (file.isDirectory() && (!file.isHidden())) {
					return true;
				}
				return false;
			}
		});
	}
}
