package com.drametia.atom.transfer.adjust.model;

public class StdAdjustDataModel {
}
