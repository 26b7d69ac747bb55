package com.drametia.mole.reportctrl.datadict;

public class DataDictSubItem {
}
