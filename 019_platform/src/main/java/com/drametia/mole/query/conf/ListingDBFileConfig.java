package com.drametia.mole.query.conf;

public class ListingDBFileConfig extends CommonDBFileConfig {
}
