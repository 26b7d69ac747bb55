package com.drametia.atom.shell.command.quota;

public class CiteEnterpriseQuotaCommand {
}
