package com.drametia.basic.ui.workbench;

public class PerspectiveInternalUtil {
}
