package com.drametia.atom.shell.report.jasper;

public class ReportComposite {
}
