package com.drametia.atom.core.calc;

public class AbstractSummary {
}
