package com.drametia.atom.transfer.jjzb.model;

public class JJZBModel {
}
