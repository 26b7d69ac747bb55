package com.drametia.atom.core.costlib.rule;

public class RuleClassification {
}
