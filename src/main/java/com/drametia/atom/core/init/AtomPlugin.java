package com.drametia.atom.core.init;

/** Marker of the calculation core's bundle: its class loader resolves the core and business classes for XStream. */
public class AtomPlugin {
}
