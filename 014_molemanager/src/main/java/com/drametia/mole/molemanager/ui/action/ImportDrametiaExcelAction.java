package com.drametia.mole.molemanager.ui.action;

public class ImportDrametiaExcelAction {
}
