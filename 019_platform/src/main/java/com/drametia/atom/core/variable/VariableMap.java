package com.drametia.atom.core.variable;

public class VariableMap {
}
