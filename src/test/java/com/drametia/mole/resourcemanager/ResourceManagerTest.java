/*
 * Checks the shared resource caches under a live SWT display. Every public static String constant
 * of ShareIcons except ICON_PATH must resolve to an image, the same instance on a second call, and
 * to an image descriptor. Colours from ColorManager and ResourceManager must be reused for the
 * same RGB triple. A Chinese message lookup must contain a fixed phrase.
 */
package com.drametia.mole.resourcemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.mole.resourcemanager.define.ShareIcons;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class ResourceManagerTest {

	@Test
	void everySharedIconIsServedFromTheBundleAndCached() throws Exception {
		// A Display must exist before any image or colour is created, so it is obtained first.
		Display.getDefault();
		for (Field field : ShareIcons.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) || field.getType() != String.class
					|| field.getName().equals("ICON_PATH")) {
				continue;
			}
			String name = (String) field.get(null);
			Image image = ShareIcons.getIcons(name);
			assertNotNull(image, name);
			assertSame(image, ShareIcons.getIcons(name));
			assertNotNull(ShareIcons.getImageDesc(name), name);
		}
	}

	@Test
	void coloursAreSharedAndMessagesReadInChinese() {
		Display.getDefault();
		Color color = ColorManager.getColor(0, 0, 255);
		assertSame(color, ColorManager.getColor(0, 0, 255));
		assertSame(ResourceManager.getColor(0, 0, 255), ResourceManager.getColor(0, 0, 255));
		assertEquals(255, color.getBlue());
		assertTrue(PropertyManager.getChineseMessage(PropertyManager.NOTSAVE_DRAMETIA_PROJECT_MESSAGE).contains("无法保存"));
	}
}
