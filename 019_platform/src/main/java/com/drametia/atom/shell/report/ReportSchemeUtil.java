package com.drametia.atom.shell.report;

public class ReportSchemeUtil {
}
