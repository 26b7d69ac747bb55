package com.drametia.atom.cost.business.audit;

/** The audited figures of a heading (分部) and the items under it. */
public class CaptionAudit extends BaseAudit {
}
