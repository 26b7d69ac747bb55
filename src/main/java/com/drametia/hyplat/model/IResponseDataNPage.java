/*
 * getData is an untyped Object; ResponseDataNPage implements this interface.
 */
package com.drametia.hyplat.model;

/** One page of query results (the rows) and where it lies among all results. */
public interface IResponseDataNPage {

	Object getData();

	IResponsePage getResponsePage();
}
