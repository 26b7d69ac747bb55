/*
 * Four parameterless reads, each returning one hardware identifier as a String.
 */
package com.drametia.atom.service.inf;

/** Serial numbers of this machine's devices. */
public interface IMoleSupportService {

	String pcGetCpuSerialNo();

	String pcGetDiskSerialNo();

	String pcGetMacAddress();

	String pcGetMemorySerialNo();
}
