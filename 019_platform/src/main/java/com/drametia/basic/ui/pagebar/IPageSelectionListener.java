package com.drametia.basic.ui.pagebar;

public class IPageSelectionListener {
}
