/*
 * Switches the mouse cursor of the active shell between a busy cursor, a hand cursor and the
 * default cursor, and does nothing when called off the UI thread. Each public setter first checks
 * that the calling thread has a Display, then checks that this Display has an active shell, and
 * only then sets that shell's cursor. The hand cursor is fetched when the class loads, and the
 * busy cursor is fetched on first use and then kept in a static field.
 */
package com.drametia.basic.resource.cursor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

public class CursorManager {
	/**
	 * Runs when the class is initialised, so that first use must happen on a thread with a
	 * Display, because Display.getCurrent() returns null on other threads. System cursors belong
	 * to the display, so this one must not be disposed.
	 */
	public static Cursor HAND_CURSOR = Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND);
	
	public static Cursor busyCursor;
	
	/**
	 * 将光标设为忙光标
	 */
	public static void setCursorBusy() {
		// 只在UI线程中动作，不是UI线程不进行任何处理
		if (!isUserInterfaceThread()) {
			return;
		}
		
		if(isCurrentDisplayHaveActiveShell()) {
			Display.getCurrent().getActiveShell().setCursor(getBusyCursor());
		}
	}
	
	public static Cursor getBusyCursor() {
		// Off the UI thread, before the first fetch, this returns null; once a cursor has been
		// fetched, every later call returns that same cursor from any thread.
		if (busyCursor == null && isUserInterfaceThread()) {
			busyCursor = Display.getCurrent().getSystemCursor(SWT.CURSOR_WAIT);
		}
		return busyCursor;
	}
	
	/**
	 * 将光标恢复为默认光标
	 */
	public static void setCursorNull() {
		// 只在UI线程中动作，不是UI线程不进行任何处理
		if (!isUserInterfaceThread()) {
			return;
		}
		
		if(isCurrentDisplayHaveActiveShell()) {
			// Passing null makes the shell fall back to its default cursor.
			Display.getCurrent().getActiveShell().setCursor(null);
		}
	}

	/**
	 * 将光标设为小手形：选中状态
	 */
	public static void setCursorHand() {
		// 只在UI线程中动作，不是UI线程不进行任何处理
		if (!isUserInterfaceThread()) {
			return;
		}
		if(isCurrentDisplayHaveActiveShell()) {
			Display.getCurrent().getActiveShell().setCursor(HAND_CURSOR);
		}
	}
	
	/**
	 * 检测是否当前为用户界面线程
	 * 
	 * @return 是UI线程返回true，否则返回false
	 */
	private static boolean isUserInterfaceThread() {
		// Display.getCurrent() is non-null only on a thread that owns a Display.
		if (Display.getCurrent() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断指定的显示设备中是否存在被激活的窗体
	 */
	private static boolean haveActiveShell(Display display) {
		if(display == null)
			return false;
		if(display.getActiveShell() == null)
			return false;
		
		return true;
	}
	
	/**
	 * 判断当前的显示设备中是否存在被激活的窗体
	 */
	 private static boolean isCurrentDisplayHaveActiveShell() {
		 return haveActiveShell(getCurrentDisplay());
	 }
	
	private static Display getCurrentDisplay() {
		return Display.getCurrent();
	}
	
}
