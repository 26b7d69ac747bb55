package com.drametia.atom.shell.speclisting.gridcomposite;

public class ListingGridUtil {
}
