package com.drametia.atom.shell.quotaconv;

public class ModifyContentHandler {
}
