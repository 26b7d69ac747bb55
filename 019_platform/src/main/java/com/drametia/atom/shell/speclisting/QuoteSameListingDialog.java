package com.drametia.atom.shell.speclisting;

public class QuoteSameListingDialog {
}
