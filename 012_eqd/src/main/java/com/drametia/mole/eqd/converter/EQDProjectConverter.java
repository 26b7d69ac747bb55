package com.drametia.mole.eqd.converter;

public class EQDProjectConverter {
}
