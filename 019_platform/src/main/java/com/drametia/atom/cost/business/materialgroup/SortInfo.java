package com.drametia.atom.cost.business.materialgroup;

public class SortInfo {
}
