package com.drametia.basic.ui.dilaog;

public class DocFileDialog {
}
