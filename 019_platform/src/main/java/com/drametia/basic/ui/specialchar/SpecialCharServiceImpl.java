package com.drametia.basic.ui.specialchar;

public class SpecialCharServiceImpl {
}
