/*
 * Holds one parser entry from the configuration: the target class, an optional element alias, its
 * field rules and a comma-separated list of fields to omit.
 */
package com.drametia.mole.bid;

import java.util.List;

public class BidParser {
    private Class<?> type;
    private String alias;
    private List<BidParsedField> fields;
    private String omittedFields;
    
    public Class<?> getType() {
        return type;
    }
    public String getAlias() {
        return alias;
    }
    public List<BidParsedField> getFields() {
        return fields;
    }
    public String getOmittedFields() {
        return omittedFields;
    }
}
