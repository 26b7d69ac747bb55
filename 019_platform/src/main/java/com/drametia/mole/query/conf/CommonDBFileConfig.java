package com.drametia.mole.query.conf;

public class CommonDBFileConfig {
}
