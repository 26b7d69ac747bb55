package com.drametia.atom.shell.report.jasper.action;

public class PrintListActionGrp {
}
