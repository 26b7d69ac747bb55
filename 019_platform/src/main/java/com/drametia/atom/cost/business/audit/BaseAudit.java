package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costlib.audit.IAudit;

public class BaseAudit implements IAudit {
}
