package com.drametia.atom.service.inf;

public interface IListingService {
	public enum ListingDBDef {
		GBLISTING13, LISTING08, LISTING13, SLLISTING20;
	}
}
