package com.drametia.atom.cost.extend.builder.util;

public class RefBuilder {
}
