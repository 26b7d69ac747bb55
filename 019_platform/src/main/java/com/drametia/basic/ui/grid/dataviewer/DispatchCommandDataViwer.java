package com.drametia.basic.ui.grid.dataviewer;

public class DispatchCommandDataViwer extends EasyDataViewer {
}
