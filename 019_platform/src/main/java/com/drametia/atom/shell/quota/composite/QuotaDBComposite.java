package com.drametia.atom.shell.quota.composite;

public class QuotaDBComposite {
}
