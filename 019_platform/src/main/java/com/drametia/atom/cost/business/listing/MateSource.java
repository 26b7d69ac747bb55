package com.drametia.atom.cost.business.listing;

public class MateSource {
	public static class CustomMate {
	}

	public static class ProjectMate {
	}

	public static class SYSMate {
	}
}
