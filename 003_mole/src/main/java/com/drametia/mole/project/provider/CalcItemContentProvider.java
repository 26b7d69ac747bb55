package com.drametia.mole.project.provider;

public class CalcItemContentProvider {
}
