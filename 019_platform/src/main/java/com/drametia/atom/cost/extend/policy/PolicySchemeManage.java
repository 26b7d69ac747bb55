package com.drametia.atom.cost.extend.policy;

public class PolicySchemeManage {
}
