package com.drametia.atom.cost.extend.Control;

public class CostControlNBidUtil {
}
