/*
 * RequestPage implements it, and IResponsePage extends it with the totals.
 */
package com.drametia.hyplat.model;

/** The page of query results asked for: its size and its number (from 1). */
public interface IRequestPage {

	int getPageSize();

	int getCurrentPage();
}
