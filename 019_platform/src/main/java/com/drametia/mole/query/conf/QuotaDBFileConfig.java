package com.drametia.mole.query.conf;

public class QuotaDBFileConfig extends CommonDBFileConfig {
}
