/*
 * Holds one field rule from the parser configuration: the field name, an optional alias and
 * whether it maps to an XML attribute.
 */
package com.drametia.mole.bid;

public class BidParsedField {
    private String name;
    private String alias;
    private boolean attributed;

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isAttributed() {
        return attributed;
    }
}
