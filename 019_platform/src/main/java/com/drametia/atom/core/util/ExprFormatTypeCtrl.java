package com.drametia.atom.core.util;

public class ExprFormatTypeCtrl {
}
