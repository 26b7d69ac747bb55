package com.drametia.atom.core.init;

public class AtomPlugin {
}
