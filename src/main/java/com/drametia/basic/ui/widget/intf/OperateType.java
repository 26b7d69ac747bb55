/*
 * Enum of two operation kinds, ADD and INSERT, with no behaviour.
 */
package com.drametia.basic.ui.widget.intf;

public enum OperateType {
	ADD, INSERT;
}
