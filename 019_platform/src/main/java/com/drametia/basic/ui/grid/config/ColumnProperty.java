package com.drametia.basic.ui.grid.config;

public class ColumnProperty {
}
