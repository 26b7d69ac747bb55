package com.drametia.basic.ui.theme;

public class ThemeManager {
}
