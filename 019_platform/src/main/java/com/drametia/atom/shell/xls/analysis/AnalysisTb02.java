package com.drametia.atom.shell.xls.analysis;

public class AnalysisTb02 {
}
