package com.drametia.atom.cost.extend.quota.match;

public class AutoSetQuota17Util {
}
