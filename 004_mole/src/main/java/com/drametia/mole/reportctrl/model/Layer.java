package com.drametia.mole.reportctrl.model;

public class Layer {
}
