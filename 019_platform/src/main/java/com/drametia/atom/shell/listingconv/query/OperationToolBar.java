package com.drametia.atom.shell.listingconv.query;

public class OperationToolBar {
}
