package com.drametia.mole.reportctrl.frame;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/** Plug-in class of the report control; its class loader finds the report classes and resources. */
public class ReportCtrlPlugin extends AbstractUIPlugin {

}
