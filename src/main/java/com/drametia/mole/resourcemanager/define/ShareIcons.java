/*
 * Holds the file names of shared icons as string constants and fetches those icons as images,
 * scaled images, JFace image descriptors, or image and descriptor pairs. The name-only lookups put
 * ICON_PATH in front of the constant and load it through ResourceManager's class loader. The
 * overloads that take a class pass the given path unchanged and load through that class's loader.
 * Every image comes from ResourceManager's cache, so callers share it and must not dispose it. A
 * lookup that cannot load its image returns null rather than throwing.
 */
package com.drametia.mole.resourcemanager.define;

import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tuple.Tuple;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * 共享图标常量
 * <p>
 *   定义所有使用频繁或跟系统紧密关联的图标路径静态常量<br>
 * 
 */
public class ShareIcons {
	
	//////////////////// 项目类型 ////////////////////////
	/** 安装 */
	public static final String UnitProject_AZ = "安装.png";
	/** 土建 */
	public static final String UnitProject_TJ = "土建.png";
	/** 市政 */
	public static final String UnitProject_SZ = "市政.png";	
	/** 园林 */
	public static final String UnitProject_YL = "园林.png";
	/** 修缮 */
	public static final String UnitProject_XS = "修缮.png";
	/** 装饰 */
	public static final String UnitProject_ZS = "装饰.ico";	
	///////////////////// 树节点图标//////////////////////////	
	
	/** 分部 */
	public static final String SpecListing = "分部.png";
	/** 特指独立取费分部 */
	public static final String SPECLISTING_DLQF = "分部_独立取费.png";	
	/** 单位分部 */
	public static final String UNIT_GRP_STEP = "单位分部.png";
	/** 单项 */
	public static final String SubProject = "单项.png";
	/** 工程 */
	public static final String Project = "工程.png";

	//////////////////////公共图标////////////////////////////
	/** 复制 */
	public static final String Copy = "复制.png";
	/** 打开 */
	public static final String OPEN = "打开s.png";
	/** 粘贴 */
	public static final String Paste = "粘贴.png";
	/** 剪切 */
	public static final String Cut = "剪切.png";		
	/** 上移 */
	public static final String MoveUp = "上移.png";	
	/** 下移 */
	public static final String MoveDown = "下移.png";
	/** 最上 */
	public static final String MOVE_FIRST="最上.png";
	/** 最下 */
	public static final String MOVE_LAST="最下.png";
	/** 添加项目 */
	public static final String Add = "添加.png";
	/** 添加子项项目 */
	public static final String AddSub = "添加子项.png";
	/** 插入 */
	public static final String INSERT = "插入.png";
	/** 替换 */
	public static final String REPLACE_S = "替换.png";
	/** 锁定16 */
	public static final String LOCK_16 = "锁定16.png";
	/** 锁定 */
	public static final String LOCK = "锁定.png";
	/** 锁 */
	public static final String PASSWORD = "lock.gif";
	/** 删除 */
	public static final String Del = "delete.gif";
	/** 选择 */
	public static final String SELECT_BIG = "r_select.png";
	
	/** Close Small */
	public static final String Close_Small= "关闭s.png";
	
	/** InsertSelect Small */
	public static final String InsertSelect_Small= "InsertSelect.png";
	
	/** New Small */
	public static final String New_Small= "新建s.png";
	
	/** Save Small */
	public static final String Save_Small= "保存s.png";
	
	/** SaveAs Small */
	public static final String SaveAs_Small= "另存s.png";
	
	/** Grid Setting */
	public static final String GridSetting= "GridSetting.png";
	
	/** Reverse */
	public static final String Reverse= "reverse.png";
	
	/** Replace */
	public static final String REPLACE= "replace.png";
	
	/** 转到前一个冲突 */
	public static final String PREDIF="prediff.gif";
	
	/** 转到下一个冲突 */
	public static final String NEXTDIF="nextdiff.gif";
	
	/** 替换右侧 */
	public static final String COPYR2L="copyr2l.gif";
	
	/** 展开所有 */
	public static final String Expand = "expandall.png";
	
	/** 压缩所有 */
	public static final String Collapse = "collapseall.png";
	
	/** 图标文件夹 */
	public static final String ICON_PATH = "icons/";
	
	/** 文件夹图标 */
	public static final String FOLDER = "folder.bmp";
	
	/** 导入图标 */
	public static final String IMPORT = "import.gif";
	
	/** 导出图标 */
	public static final String EXPORT = "export.gif";
	
	/** 归档图标 */
	public static final String PIGONHOLE = "归档.png";
	
	/** 读档图标 */
	public static final String READPIGONHOLE= "读档.png";
	
	
	/** 获取历史快照 */
	public static final String HISTORY = "history.gif";
	
	/** Character set add icon. */
	public static final String ADD_CHAR_SET = "字符集添加.png";
	
	/** Character set delete icon. */
	public static final String DELETE_CHAR_SET = "字符集删除.png";
	
	/** Rename icon. */
	public static final String RENAME="重命名.png";
	
	/** 下载图标. */
	public static final String DOWNLOAD = "下载.png";
	
	/** 全选图标. */
	public static final String SELECT_ALL = "全选.png";
	
	/** 全不选图标. */
	public static final String DE_SELECT_ALL = "全不选.png";
	
	/** 编辑框转化图标. */
	public static final String EDIT = "编辑.png";
	
	/** Excel导出图标. */
	public static final String EXCEL = "Excel.png";
	
	/** 0单价Report. */
	public static final String ZERO_PRICE = "零价格.png";
	
	/** 全价格. */
	public static final String ALL_PRICE= "全价格.png";
	
	/** 合并图标. */
	public static final String COMBINE = "合并.png";
	
	/** 刷新图标. */
	public static final String REFRESH = "refresh.png";
	
	/** 清理台帐. */
	public static final String CLEAN="清理台帐.png";
	
	/** 换算. */
	public static final String ADJUST="换算.png";
	
	/** 共享. */
	public static final String SHARE="共享.png";	

	/** 数据软锁. */
	public static final String LICENSE="license.png";
	
	/** 中断. */
	public static final String ABORT="abort.png";
	
	/** 完成. */
	public static final String FINISH="finish.png";
	
	/** 重启. */
	public static final String RESTART="restart.png";
	
	/** Login Close Pressed. */
	public static final String LOGIN_CLOSE_PRESSED="关闭_b.png";
	
	/** Login Close Normal. */
	public static final String LOGIN_CLOSE_NORMAL="关闭.png";
	
	/** Login Close Hot. */
	public static final String LOGIN_CLOSE_HOT="关闭_b.png";	

	/** Cancel. */
	public static final String CANCEL="cancel.png";
	
	/** OK. */
	public static final String OK="ok.png";
	
	/** Big OK. */
	public static final String BIGOK="bigOK.png";
	
	/** 还原. */
	public static final String RECOVER="还原.png";
	
	/** Setting OK. */
	public static final String SETTING_OK="settingOk.png";
	
	/** Setting Cancel. */
	public static final String SETTING_CANCEL="seetingCancel.png";
	
	/** 用户登录背景图片. */
	public static final String LOGIN_BG = "login.bmp";
	
	/** 登录按钮. */
	public static final String LOGIN_BUTTON = "登录.png";
	
	/** 注册按钮. */
	public static final String REGISTER_BUTTON = "注册.png";
	
	/** 设置按钮. */
	public static final String SETTLE_BUTTON = "设置.png";
	
	/** 关闭按钮（正常状态）. */
	public static final String CLOSE_NORMAL = "close_normal.png";
	
	/** 关闭按钮（鼠标悬浮状态）. */
	public static final String CLOSE_HOT = "close_hot.png";
	
	/** 关闭按钮（按下状态）. */
	public static final String CLOSE_PRESSED = "close_pressed.png";
	
	/** 报表的初始化图片. */
	public static final String REPORT_PIC = "报表.bmp";
	
	/** 文件夹tab上的图标（16*16）. */
	public static final String FOLDER_16 = "文件夹16.png";
	
	/** 文件夹（32*32）. */
	public static final String FOLDER_32 = "文件夹32.png";
	
	/** 库tab上的图标（16*16）. */
	public static final String DB_16 = "工作空间16.png";
	
	/** 库（32*32）. */
	public static final String DB_32 = "工作空间32.png";
	
	/** 工程文件图标（16*16）. */
	public static final String PROJECT_FILE_16 = "工程文件16.png";
	
	/** 工程文件（32*32）. */
	public static final String PROJECT_FILE_32 = "工程文件32.png";
	
	/** 模板图标（16*16）. */
	public static final String TEMPLATE_FILE_16 = "模板文件16.png";
	
	/** 模板（32*32）. */
	public static final String TEMPLATE_FILE_32 = "模板文件32.png";
	
	/** 根据模板创建. */
	public static final String CREATE_BY_TEMPLATE = "createbytemplate.png";
	
	/** 新的图标. */
	public static final String WORKSPACE_NEW="workspace_new.png";
	
	/** 老的图标. */
	public static final String WORKSPACE_OLD="workspace_old.png";
	
	/** 个性化图标. */
	public static final String BDM360="BDM360.png";
	
	/** 个性化登陆界面中图标. */
	public static final String BDM360_Big="BDM360.jpg";
	
	/** 撤销. */
	public static final String UNDO="撤销.png";
	/** 引用相同清单. */
	public static final String SAMECHARACTER="引用相同清单.png";
	
	/** 定额名称. */
	public static final String QUOTANAME = "定额名称.png";
	
	/** 工作内容. */
	public static final String WORKCONTENT="工作内容.png";
	/** 上一个. */
	public static final String LASTQUOTA="上一个.png";
	/** 下一个. */
	public static final String NEXTQUOTA="下一个.png";
	
	/** 搜索. */
	public static final String SEARCH="search.png";
	
	/** 核对2. */
	public static final String CHECK="核对2.png";
	
	/** 核对1. */
	public static final String CHECK_="核对1.png";
	
	/** 修正. */
	public static final String MODIFY="修正.png";
	
	/** 导出清单. */
	public static final String EXPORT_INDEX="插入部份子项.bmp";
	
	/** 运维版的登陆界面的背景图片. */
	public static final String OPM_LOGIN_BG = "opmlogin.bmp";
	
	/** export excel. */
	public static final String EXPORT_EXCEL="r_excel.png";
	
	/** 应用换算. */
	public static final String APPLY_ADJ="应用换算.png";
	/** 标准换算. */
	public static final String STD_ADJ="肯_蓝.png";
	/** 自动换算. */
	public static final String AUTO_ADJ="自_蓝.png";
	/** 换算备注. */
	public static final String ADJ_REMARK="注_蓝.png";
	
	/** 换算控制. */
	public static final String ADJUST_CONTROL ="adjust_cotrol.png";
	
	/** 漏斗（加）. */
	public static final String FUNNEL_PLUS ="funnel--plus.png";

	/** 漏斗. */
	public static final String FUNNEL ="funnel.png";
	/** APPLY. */
	public static final String APPLY ="正确.png";
	/** FILTER. */
	public static final String FILTER ="filter.gif";
	
	/** PRINT. */
	public static final String PRINT ="打印s.png";
	
	/** G3会员. */
	public static final String G3_MEM ="G3会员32.png";
	
	/** 投标会员. */
	public static final String TB_MEM ="投标会员32.png";
	
	/** 免费会员. */
	public static final String FREE_MEM ="免费会员32.png";
	
	/** 附注的回形针. */
	public static final String CLIP="回形针.png";
	
	/** 云端上传. */
	public static final String CLOUD_UPLOAD= "上传.png";
	
	/** 附件. */
	public static final String ATTACHMENT= "附件16.png";
	
	//////////////////////////////////////////////////
	////////// 资源获取函数 //////////////////////////
	////////////////////////////////////////////////
	
	
	/**
	 * 从公共图标获取指定名称的图标
	 * 
	 * @param iconName
	 *            图标名称（请从ShareIcons中进行常量选择）
	 * @return 图标对象，找不到返回空（null）
	 */
	public static Image getIcons(String iconName) {	
		// For example, Copy resolves to "icons/" plus "复制.png", read from the root of
		// ResourceManager's loader. The first successful call caches the image, and later calls
		// return that same instance. A missing file gives null, because the error is swallowed
		// below.
		return ResourceManager.getImage(ICON_PATH + iconName);
	}
	
	
	/**
	 * 从公共图标获取指定名称的图标，并按系数进行放缩
	 * 
	 * @param iconName
	 *            图标名称（请从ShareIcons中进行常量选择）
	 * @param scale
	 *            放缩系数
	 * @return 图标对象，找不到返回空（null）
	 */
	public static Image getScaleIcons(String iconName, float scale) {	
		// ResourceManager.class is passed so the loader and cache key match getIcons. A scale of 1
		// returns the same cached image as getIcons, while any other scale is cached under its own
		// key. A scale that shrinks the icon to zero pixels returns null.
		return ResourceManager.getScaleImage(ResourceManager.class, ICON_PATH + iconName, scale);
	}
	
	/**
	 * 从公共图标获取指定名称的图标描述
	 * 
	 * @param iconName
	 *            图标名称（请从ShareIcons中进行常量选择）
	 * @return 图标描述，找不到返回空（null）
	 */
	public static ImageDescriptor getImageDesc(String iconName) {
		// Goes through getIcons, so the icon is looked up under "icons/" and comes from the shared
		// cache.
		Image icon = getIcons(iconName);
		// Returns null before building a descriptor, because createFromImage needs an image to
		// wrap.
		if (icon == null) return null;
		// The descriptor is built from the cached image, which stays owned by ResourceManager's
		// cache. Disposing that image elsewhere leaves the descriptor pointing at a disposed
		// image.
		return ImageDescriptor.createFromImage(icon);
	}
	
	/**
	 * 从公用图标获取指定名称的图标描述
	 * 
	 * @param cls
	 *            用于加载图标的类
	 * @param iconName
	 *            图标路径
	 * @return 图标描述，找不到返回空（null）
	 */
	public static ImageDescriptor getImageDesc(Class<?>cls, String iconName) {
		// Unlike the one-argument form, iconName here is a full path from the root of cls's
		// loader, with no "icons/" prefix. The cache key uses that loader, so the same path from
		// another bundle's class is a separate entry.
		Image icon = ResourceManager.getImage(cls, iconName);
		// A null icon means the resource was missing or failed to load in
		// ResourceManager.getImage.
		if (icon == null) return null;
		return ImageDescriptor.createFromImage(icon);
	}
	
	/**
	 * 从公共图标获取指定名称的图标描述
	 * 
	 * @param iconName
	 *            图标名称（请从ShareIcons中进行常量选择）
	 * @return Tuples (element0=图片 , element1=描述)
	 */
	public static Tuple<Image, ImageDescriptor> getImageDescTuple(String iconName) {
		// Fetches the cached icon once, so the image and the descriptor in the pair refer to the
		// same object.
		Image icon = getIcons(iconName);
		// Returns null rather than a pair holding a null image, so callers test the pair itself
		// for null.
		if (icon == null) return null;
		// The pair is element 0 the shared cached image and element 1 a descriptor made from it.
		// Callers can hand the image to widgets and the descriptor to actions without loading
		// twice, and must not dispose the image.
		return new Tuple<Image, ImageDescriptor>(icon, ImageDescriptor.createFromImage(icon));
	}
	
	/**
	 * 从公用图标获取指定名称的图标描述
	 * 
	 * @param cls
	 *            用于加载图标的类
	 * @param iconName
	 *            图标路径
	 * @return Tuples (element0=图片 , element1=描述)，找不到返回空（null）
	 */
	public static Tuple<Image, ImageDescriptor> getImageDescTuple(Class<?>cls, String iconName) {
		// Resolves the path through cls's loader, with no "icons/" prefix. The image is cached per
		// loader and path, and a load failure yields null.
		Image icon = ResourceManager.getImage(cls, iconName);
		if (icon == null) return null;
		// Same layout as the one-argument form: the shared image first, then a descriptor made
		// from it.
		return new Tuple<Image, ImageDescriptor>(icon, ImageDescriptor.createFromImage(icon));
	}	
    
}
