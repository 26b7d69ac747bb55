package com.drametia.atom.constants.application;

public class ApplicationInfo {
	public static class ApplicationName {
	}

	public static class ApplicationPort {
	}

	public static class ApplicationSubName {
	}

	public static class ApplicationType {
	}
}
