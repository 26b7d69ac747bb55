package com.drametia.mole.auditmodel.ui;

public class RefreshType {
}
