package com.drametia.atom.shell.xls.impl;

public class SpecListingIdentify {
}
