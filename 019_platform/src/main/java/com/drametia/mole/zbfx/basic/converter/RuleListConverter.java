package com.drametia.mole.zbfx.basic.converter;

public class RuleListConverter {
}
