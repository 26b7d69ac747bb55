package com.drametia.atom.shell.quota.util;

public class QuotaAssistant {
}
