/*
 * Both reads return an untyped Object, so callers must cast it to the concrete result type.
 */
package com.drametia.atom.service.inf;

/** Reads tables of an imported library file. */
public interface IFileReader {

	Object readResultSet(String tableName);

	Object readResultSetByCondition(String sql);
}
