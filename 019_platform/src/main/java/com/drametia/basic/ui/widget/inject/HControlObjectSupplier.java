package com.drametia.basic.ui.widget.inject;

public class HControlObjectSupplier {
}
