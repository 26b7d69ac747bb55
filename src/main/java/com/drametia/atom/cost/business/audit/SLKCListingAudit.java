package com.drametia.atom.cost.business.audit;

/** The audited figures of a survey (勘察) listing. */
public class SLKCListingAudit extends ListingAudit {
}
