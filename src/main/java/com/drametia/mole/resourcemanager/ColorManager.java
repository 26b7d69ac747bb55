package com.drametia.mole.resourcemanager;

import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * 功能说明： 颜色管理器
 */
public class ColorManager {
	// JFace颜色注册表的引用
	private static ColorRegistry colorRegistry = JFaceResources.getColorRegistry();

	/**
	 * 获取由RGB得到的颜色对象
	 * 
	 * @param rgb
	 *            参数
	 * @return 颜色对象
	 */
	public static Color getColor(RGB rgb) {
		// The key is the text of the three components. For example, RGB(255, 0, 0) gives
		// "RGB:255,0,0", so equal RGB values share one entry in the shared JFace registry.
		String symbol = getColorSymbol(rgb);

		Color color = colorRegistry.get(symbol);

		if (color != null)
			return color;

		// 不存在加某颜色，则加入注册表后返回
		colorRegistry.put(symbol, rgb);
		// The registry creates and owns the Color, so callers must not dispose it.
		return colorRegistry.get(symbol);
	}

	/**
	 * 获取由RGB得到的颜色对象
	 * 
	 * @param red
	 *            红色分量
	 * @param green
	 *            绿色分量
	 * @param blue
	 *            蓝色分量
	 * @return 颜色对象
	 */
	public static Color getColor(int red, int green, int blue) {
		// SWT's RGB rejects any component outside 0..255 with IllegalArgumentException.
		RGB rgb = new RGB(red, green, blue);
		return getColor(rgb);
	}

	/**
	 * 获取由RGB得到的颜色的描述描述
	 * 
	 * @param rgb
	 *            参数
	 * @return 颜色对象描述
	 */
	public static ColorDescriptor getColorDescriptor(RGB rgb) {
		String symbol = getColorSymbol(rgb);

		// Shares entries with getColor, so a colour registered by either method is found by both.
		ColorDescriptor color = colorRegistry.getColorDescriptor(symbol);

		if (color != null)
			return color;

		// 不存在加某颜色，则加入注册表后返回
		colorRegistry.put(symbol, rgb);
		return colorRegistry.getColorDescriptor(symbol);
	}

	/**
	 * 获取由RGB得到的颜色的描述描述
	 * 
	 * @param red
	 *            红色分量
	 * @param green
	 *            绿色分量
	 * @param blue
	 *            蓝色分量
	 * @return 颜色对象描述
	 */
	public static ColorDescriptor getColorDescriptor(int red, int green, int blue) {
		RGB rgb = new RGB(red, green, blue);
		return getColorDescriptor(rgb);
	}

	/**
	 * 获得系统预先定义的颜色
	 * 
	 * @param id
	 *            颜色ID
	 * @return 颜色，找不到则抛出异常
	 */
	public static Color getSystemColor(int id) {
		// Must run on the UI thread. Elsewhere display is null and the next line throws
		// NullPointerException.
		Display display = Display.getCurrent();

		Color color = display.getSystemColor(id);

		// System colours are owned by the Display and must not be disposed.
		if (color == null)
			throw new IllegalArgumentException("颜色ID错误，找不到指定的系统颜色");

		return color;
	}

	private static String getColorSymbol(RGB rgb) {
		return new StringBuilder("RGB:").append(rgb.red).append(",").append(rgb.green)
				.append(",").append(rgb.blue).toString();
	}
}
