package com.drametia.atom.core.costlib.script;

/** An expression calculator of its own, for callers that keep one per environment rather than share the common one. */
public class CalcObjEx extends CalcObj {
}
