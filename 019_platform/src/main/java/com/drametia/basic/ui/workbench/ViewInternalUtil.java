package com.drametia.basic.ui.workbench;

public class ViewInternalUtil {
}
