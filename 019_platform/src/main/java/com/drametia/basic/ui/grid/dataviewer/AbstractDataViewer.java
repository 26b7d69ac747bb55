package com.drametia.basic.ui.grid.dataviewer;

public class AbstractDataViewer {
	public enum RefreshType {
		NONE, ROW, TABLE;
	}
}
