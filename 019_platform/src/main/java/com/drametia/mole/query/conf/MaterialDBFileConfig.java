package com.drametia.mole.query.conf;

public class MaterialDBFileConfig extends CommonDBFileConfig {
}
