package com.drametia.atom.core.costlib.costitem.flat;

public class IndexMaintainUtil {
}
