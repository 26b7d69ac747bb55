package com.drametia.mole.molemanager.importexcel.action;

public class SheetType {
}
