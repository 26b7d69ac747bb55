package com.drametia.atom.shell.xls.special;

public class ListingReader {
}
