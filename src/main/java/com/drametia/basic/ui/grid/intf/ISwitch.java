/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.drametia.basic.ui.grid.intf;

public interface ISwitch {
}
