package com.drametia.basic.ui.grid.dataviewer;

public class EasyDataViewer extends AbstractDataViewer {
}
