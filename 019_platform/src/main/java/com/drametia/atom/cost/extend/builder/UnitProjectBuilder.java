package com.drametia.atom.cost.extend.builder;

public class UnitProjectBuilder {
}
