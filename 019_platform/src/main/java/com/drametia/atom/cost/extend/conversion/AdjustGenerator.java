package com.drametia.atom.cost.extend.conversion;

public class AdjustGenerator {
}
