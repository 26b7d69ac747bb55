package com.drametia.atom.cost.extend.material;

public class MaterialCombineUtil {
}
