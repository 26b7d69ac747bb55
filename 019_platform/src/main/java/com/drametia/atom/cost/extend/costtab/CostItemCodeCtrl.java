package com.drametia.atom.cost.extend.costtab;

public class CostItemCodeCtrl {
}
