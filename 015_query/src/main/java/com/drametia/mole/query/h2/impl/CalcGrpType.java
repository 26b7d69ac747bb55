package com.drametia.mole.query.h2.impl;

public class CalcGrpType {
}
