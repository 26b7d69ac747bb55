package com.drametia.atom.systemparam;

public class GlobalParams {
}
