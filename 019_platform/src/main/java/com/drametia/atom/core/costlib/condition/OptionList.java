package com.drametia.atom.core.costlib.condition;

public class OptionList {
}
