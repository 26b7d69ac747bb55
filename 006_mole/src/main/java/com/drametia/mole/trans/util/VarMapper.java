package com.drametia.mole.trans.util;

public class VarMapper {
}
