package com.drametia.mole.zbfx.basic.model;

public class SLSummary extends Summary {
}
