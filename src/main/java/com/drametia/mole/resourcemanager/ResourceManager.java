/*
 * Loads files through a class loader and creates SWT colors, fonts and images, keeping them in
 * static maps so that equal requests return the same object. Cached objects stay owned by the maps
 * and live until removeImage disposes an image. getImageNoCache and getImage(InputStream) instead
 * hand a new image to the caller. Creation uses Display.getCurrent(), so the creating calls expect
 * to run on the UI thread.
 */
package com.drametia.mole.resourcemanager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * 资源管理器
 * <p>
 * 1、 统一资源加载接口<br>
 * 2、 其它资源管理实现<br>
 */
public class ResourceManager {

	// 空图片文件名常量
	public static final String NULL_IMAGE = "NULL_IMAGE";

	// 颜色对象缓存
	private static Map<RGB, Color> colorMaps = new HashMap<RGB, Color>();
	// 字体对象缓存
	private static Map<FontData, Font> fontMaps = new HashMap<FontData, Font>();
	// 图片对象缓存
	private static Map<String, Image> imageMaps = new HashMap<String, Image>();

	/**
	 * 获取指定坐标文件的流对象
	 *
	 * @param filePath
	 *            文件坐标
	 * @return InputStream 流对象
	 * @throws IOException
	 *             没找到或者加载失败时
	 */
	public static InputStream getFileAsInputStream(String filePath)
			throws IOException {
		// Uses this class's loader, so filePath is resolved from the loader's root, such as
		// "icons/x.png", and not relative to a package.
		return getFileAsInputStream(ResourceManager.class, filePath);
	}

	public static URL getResource(String filePath) {
		return getResource(ResourceManager.class, filePath);
	}

	/**
	 * 获取预设颜色
	 *
	 * @param id
	 *            : 颜色系统的id号 See SWT包中的常量
	 */
	public static Color getSystemColor(int id) {
		return ColorManager.getSystemColor(id);
	}

	/**
	 * 获取指定坐标文件的流对象
	 *
	 * @param klass
	 *            用于获取类加载器的类
	 * @param filePath
	 *            文件坐标
	 * @return InputStream 流对象
	 * @throws IOException
	 *             没找到或者加载失败时
	 */
	public static InputStream getFileAsInputStream(Class<?> klass, String filePath) throws IOException {
		if (klass == null) {
			return null;
		}

		ClassLoader loader = klass.getClassLoader();
		// Returns null, rather than throwing, when the resource is not found.
		return loader.getResourceAsStream(filePath);
	}

	public static URL getResource(Class<?> klass, String filePath) {
		if (klass == null) {
			return null;
		}
		ClassLoader loader = klass.getClassLoader();
		return loader.getResource(filePath);
	}

	/**
	 * 获取颜色对象
	 *
	 * @param rgb
	 *            RGB对象
	 * @return 颜色
	 */
	public static Color getColor(RGB rgb) {
		// RGB compares by its three components, so getColor(10, 20, 30) twice gives the same Color
		// object.
		Color color = colorMaps.get(rgb);

		// 缓存存在，返回缓存中的颜色
		if (color == null) {
			// 创建颜色
			Display display = Display.getCurrent();
			// 放入缓存
			color = new Color(display, rgb);
			colorMaps.put(rgb, color);
		}

		return color;
	}

	/**
	 * 获取颜色对象
	 *
	 * @param red
	 *            红色分量
	 * @param green
	 *            绿色分量
	 * @param blue
	 *            蓝色分量
	 * @return 颜色
	 */
	public static Color getColor(int red, int green, int blue) {
		RGB rgb = new RGB(red, green, blue);

		return getColor(rgb);
	}

	/**
	 * 获取字体对象
	 *
	 * @param fontData
	 *            字体数据
	 * @return 字体对象
	 */
	public static Font getFont(FontData fontData) {
		// The key is the FontData, so its equality decides whether two requests share one Font.
		Font font = fontMaps.get(fontData);

		// 缓存存在，返回缓存中的字体
		if (font == null) {
			// 创建字体
			Display display = Display.getCurrent();

			// 放入缓存
			font = new Font(display, fontData);
			fontMaps.put(fontData, font);
		}

		return font;
	}

	/**
	 * 获取字符对象
	 *
	 * @param fontName
	 *            字体名称
	 * @param height
	 *            字体高度
	 * @param style
	 *            字体样式
	 * @return 字体对象
	 */
	public static Font getFont(String fontName, int height, int style) {
		FontData fontData = new FontData(fontName, height, style);

		return getFont(fontData);
	}

	/**
	 * 获取图片对象
	 *
	 * @param path
	 *            图片的坐标
	 * @return 图片对象
	 */
	public static Image getImage(String path) {
		return getImage(ResourceManager.class, path);
	}

	/**
	 * 从流文件加载图片
	 *
	 * @param stream
	 *            流文件
	 * @return 图片对象
	 * @throws IOException
	 *             加载故障
	 */
	public static Image getImage(InputStream stream) throws IOException {
		try {
			Display display = Display.getCurrent();
			ImageData data = new ImageData(stream);
			// A transparent pixel index above 0 (for example 3 in a GIF) turns that palette entry
			// into a mask. A value of -1 means the image has no transparent pixel.
			if (data.transparentPixel > 0) {
				return new Image(display, data, data.getTransparencyMask());
			}
			return new Image(display, data);
		} finally {
			// The stream is closed on both success and failure, so the caller must not reuse it.
			stream.close();
		}
	}

	/**
	 * 获取图片对象
	 *
	 * @param path
	 *            图片的坐标
	 * @return 图片对象
	 */
	public static Image getImage(Class<?> klass, String path) {
		// klass must be non-null, because the key is built outside the try block and reads klass's
		// loader.
		String imgCacheKey = getImageKey(klass, path);
		Image image = imageMaps.get(imgCacheKey);

		// 缓存存在，返回缓存中的图片
		if (image == null) {
			try {
				// NULL_IMAGE matches in any letter case and yields one shared placeholder, stored
				// under the literal key NULL_IMAGE.
				if (!path.equalsIgnoreCase(NULL_IMAGE)) {
					// 装载图片流文件，并存入缓存中
					image = loadImageFromStream(getResource(klass, path).openStream());
					// Only a successful load is cached. A missing resource or a load error is
					// swallowed, null is returned, and the next call tries again.
					imageMaps.put(imgCacheKey, image);
				} else {
					image = imageMaps.get(NULL_IMAGE);
					if (image == null) {
						image = getNullImage();
						imageMaps.put(NULL_IMAGE, image);
					}
				}
			} catch (Exception ex) {
			}
		}

		return image;
	}

	// 将图片缩放到指定的宽高
	private static Image resize(Image src, int width, int height) {
		// The new image belongs to the caller and does not share the source's pixels. The GC is
		// disposed in finally, even if drawing fails.
		Image scaled = new Image(Display.getDefault(), width, height);
		GC gc = new GC(scaled);

		try {
			gc.setAdvanced(true);
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);

			// Stretches the whole source rectangle onto the full target size.
			gc.drawImage(src, 0, 0, src.getBounds().width, src.getBounds().height, 0, 0, width,
					height);
		} finally {
			gc.dispose();
		}
		return scaled;
	}

    // 根据系数增减图片的大小
    private static Image resize(Image src, float scale) {
        Rectangle bounds = src.getBounds();
        // The casts truncate: a 24 by 20 image at scale 1.5 becomes 36 by 30, and at 0.33 it
        // becomes 7 by 6. Any scale that gives 0 makes the Image constructor throw, and
        // getScaleImage then returns null.
        bounds.width = (int) (bounds.width * scale);
        bounds.height = (int) (bounds.height * scale);
        return resize(src, bounds.width, bounds.height);
    }

	/**  <br/>
	 * 获取图片对象，并按系数进行放缩
	 */
	public static Image getScaleImage(Class<?> klass, String path, float scale) {
		String imgCacheKey = getImageKey(klass, path);
		// A scale within 1e-6 of 1 reuses the unscaled key shared with getImage. A scale such as
		// 1.5 gives a separate entry keyed "<loaderHash>/<path>_scale1.5".
		boolean needscale = Math.abs(scale - 1.0f) > 1e-6;
		if (needscale) {
			imgCacheKey += "_scale" + scale;
		}
		Image image = imageMaps.get(imgCacheKey);

		// 缓存存在，返回缓存中的图片
		if (image == null) {
			try {
				if (!path.equalsIgnoreCase(NULL_IMAGE)) {
					// 装载图片流文件，并存入缓存中
					image = loadImageFromStream(getResource(klass, path).openStream());
					if (needscale) {
						Image scaleImg = resize(image, scale);
						// Only the scaled copy is kept, so the full-size original is disposed at
						// once.
						image.dispose();
						image = scaleImg;
					}
					imageMaps.put(imgCacheKey, image);
				} else {
					image = imageMaps.get(NULL_IMAGE);
					if (image == null) {
						image = getNullImage();
						imageMaps.put(NULL_IMAGE, image);
					}
				}
			} catch (Exception ex) {
			}
		}

        return image;
    }

	/**  <br/>
	 * 计算图片放入Maps时使用的key
	 */
    private static String getImageKey(Class<?> klass, String path) {
        // Keying by the loader's hash code keeps one path loaded through two class loaders in two
        // separate entries.
        ClassLoader loader = klass.getClassLoader();
        int hashCode = loader.hashCode();
        return hashCode + "/" + path;
    }

    /**  <br/>
     * 获取不会被缓存的图片，使用后要手动调用dispose方法来释放占用的空间
     */
    public static Image getImageNoCache(Class<?> klass, String path)
    {
        try
        {
            // The caller owns the returned image, including the placeholder given when the
            // resource is missing or fails to load, and must dispose it.
            URL url = getResource(klass, path);
            // A missing resource gives a new placeholder rather than null, so the caller always
            // gets an image to dispose.
            if (url == null)
            {
                return getNullImage();
            }
            return loadImageFromStream(url.openStream());
        }
        catch (IOException ex)
        {
            return getNullImage();
        }
    }

	/**  <br/>
	 * 移除指定KEY的图片，如果高速缓存中没有图片不报错
	 */
	public static void removeImage(String path) {
        // The key is matched as given against cache keys, which are built as loader hash, "/",
        // path. An unknown key is ignored, and an error while disposing is swallowed.
        if (imageMaps.containsKey(path))
        {
            Image removeImage = imageMaps.remove(path);
            try
            {
                removeImage.dispose();
            }
            catch (Exception e) { }
        }
    }

	/**
	 * 从流文件加载图片对象
	 *
	 * @param stream
	 *            流文件
	 * @return 图片对象
	 */
	public static Image loadImageFromStream(InputStream stream) throws IOException {
		try {
			// Same steps as getImage(InputStream).
			Display display = Display.getCurrent();
			ImageData data = new ImageData(stream);
			if (data.transparentPixel > 0) {
				return new Image(display, data, data.getTransparencyMask());
			}
			return new Image(display, data);
		} finally {
			stream.close();
		}
	}

	/**
	 * Builds a 1x1, 1-bit image whose palette holds white at index 0 and black at index 1. A new
	 * ImageData has all pixels 0, so the single pixel is white, and transparentPixel 0 marks that
	 * index as transparent. The system colors are only read for their RGB and are not disposed.
	 */
	private static Image getNullImage() {
		Display display = Display.getCurrent();
		// 用系统颜色代替图片显示
		Color white = display.getSystemColor(SWT.COLOR_WHITE);
		Color black = display.getSystemColor(SWT.COLOR_BLACK);

		// 生成1X1的图像
		PaletteData palette = new PaletteData(new RGB[] { white.getRGB(), black.getRGB() });
		ImageData sourceData = new ImageData(1, 1, 1, palette);
		sourceData.transparentPixel = 0;
		return new Image(display, sourceData);
	}
}
