package com.drametia.basic.ui.util;

public interface IDialog {
}
