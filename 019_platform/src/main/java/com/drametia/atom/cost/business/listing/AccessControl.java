package com.drametia.atom.cost.business.listing;

public class AccessControl {
	public static class AccessControlType {
	}
}
