package com.drametia.atom.cost.extend.zyclsb;

public class MainMateNSBUtil {
}
