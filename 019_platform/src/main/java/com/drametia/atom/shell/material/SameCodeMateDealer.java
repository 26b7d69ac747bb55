package com.drametia.atom.shell.material;

public class SameCodeMateDealer {
}
