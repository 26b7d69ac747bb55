package com.drametia.basic.ui.grid.column;

public class GridProperty {
}
