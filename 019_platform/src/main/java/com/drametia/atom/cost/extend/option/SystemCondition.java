package com.drametia.atom.cost.extend.option;

public class SystemCondition {
}
