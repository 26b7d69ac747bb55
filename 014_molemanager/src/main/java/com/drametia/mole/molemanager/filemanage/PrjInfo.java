package com.drametia.mole.molemanager.filemanage;

public class PrjInfo {
}
