/*
 * getHeaders describes the columns to find, and getIdentifyOptions lists the kinds that identify
 * may set on each row.
 */
package com.drametia.atom.shell.xls.intf;

import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;

import java.util.List;

/** Knows the columns of one kind of sheet and marks each of its rows with a kind. */
public interface IXlsRowIdentify {

	List<XlsHeader> getHeaders();

	List<String> getIdentifyOptions();

	void identify(List<XlsRow> rows, List<XlsHeader> headers);
}
