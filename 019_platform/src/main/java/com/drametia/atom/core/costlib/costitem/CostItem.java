package com.drametia.atom.core.costlib.costitem;

import com.drametia.atom.core.costlib.baseitem.BaseItem;

public class CostItem extends BaseItem {
}
