package com.drametia.atom.core.costlib.summary;

import com.drametia.atom.core.costintf.IValueSet;

public class ValueSet implements IValueSet {
}
