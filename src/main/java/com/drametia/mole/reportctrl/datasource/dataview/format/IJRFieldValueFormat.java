/*
 * Contract every report field formatter implements: bean, field title and raw value in, display
 * value out.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

public interface IJRFieldValueFormat {

	public Object format(Object bean, String fieldTitle, Object value);

}
