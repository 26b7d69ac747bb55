package com.drametia.atom.core.costlib.script;

public class Expression {
}
