/*
 * Lists three operation kinds, ADD, INSERT and REPLACE, with no behaviour.
 */
package com.drametia.basic.ui.util;

public enum OperationType {
	ADD, INSERT, REPLACE;
}
