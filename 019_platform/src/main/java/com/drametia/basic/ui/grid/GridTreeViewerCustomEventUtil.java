package com.drametia.basic.ui.grid;

public class GridTreeViewerCustomEventUtil {
}
