package com.drametia.atom.core.costlib.baseitem.extendprop;

public class ColorTagProc {
}
