package com.drametia.mole.zbfx.basic.model;

public class ListingRule {
}
