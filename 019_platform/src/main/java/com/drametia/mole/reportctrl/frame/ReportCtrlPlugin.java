package com.drametia.mole.reportctrl.frame;

public class ReportCtrlPlugin {
}
