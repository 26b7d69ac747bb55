package com.drametia.mole.commonservice.matecode;

/** A stored material-code mapping: the material library's pair of an old material code and the code that replaces it. */
public class MaterialCodeMap extends com.drametia.atom.transfer.listing.model.MaterialCodeMap {
}
