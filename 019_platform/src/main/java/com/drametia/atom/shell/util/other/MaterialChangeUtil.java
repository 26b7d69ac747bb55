package com.drametia.atom.shell.util.other;

public class MaterialChangeUtil {
}
