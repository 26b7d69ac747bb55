package com.drametia.atom.core.costlib.baseitem;

import com.drametia.atom.core.costintf.IBaseItem;

public class BaseItem implements IBaseItem {
}
