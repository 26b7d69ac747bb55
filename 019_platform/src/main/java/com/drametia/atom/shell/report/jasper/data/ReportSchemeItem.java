package com.drametia.atom.shell.report.jasper.data;

public class ReportSchemeItem {
}
