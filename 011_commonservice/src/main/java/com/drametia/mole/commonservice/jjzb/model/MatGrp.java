package com.drametia.mole.commonservice.jjzb.model;

public class MatGrp {
}
