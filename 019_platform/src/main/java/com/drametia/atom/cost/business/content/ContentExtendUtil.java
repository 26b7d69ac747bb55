package com.drametia.atom.cost.business.content;

public class ContentExtendUtil {
}
