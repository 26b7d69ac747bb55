/*
 * ResponsePage implements it, deriving the page count from the row count and page size.
 */
package com.drametia.hyplat.model;

/** The page of query results delivered, with the page count and row count of all results. */
public interface IResponsePage extends IRequestPage {

	int getTotalPage();

	int getTotalCount();
}
