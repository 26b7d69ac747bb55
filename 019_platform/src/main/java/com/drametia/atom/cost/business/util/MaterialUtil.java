package com.drametia.atom.cost.business.util;

public class MaterialUtil {
}
