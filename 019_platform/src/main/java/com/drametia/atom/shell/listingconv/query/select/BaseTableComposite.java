package com.drametia.atom.shell.listingconv.query.select;

public class BaseTableComposite {
}
