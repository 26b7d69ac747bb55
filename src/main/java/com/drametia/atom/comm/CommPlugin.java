package com.drametia.atom.comm;

/** The common layer's anchor class, whose class loader reads the layer's configuration classes. */
public class CommPlugin {
}
