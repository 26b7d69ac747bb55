package com.drametia.basic.ui.util;

public class FileDialogCreator {
}
