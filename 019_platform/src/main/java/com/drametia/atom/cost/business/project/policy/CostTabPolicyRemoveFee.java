package com.drametia.atom.cost.business.project.policy;

public class CostTabPolicyRemoveFee extends CostTabPolicy {
}
