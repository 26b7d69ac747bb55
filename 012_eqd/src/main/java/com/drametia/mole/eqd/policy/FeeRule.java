package com.drametia.mole.eqd.policy;

public class FeeRule {
}
