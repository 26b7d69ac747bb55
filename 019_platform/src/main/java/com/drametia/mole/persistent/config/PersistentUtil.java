package com.drametia.mole.persistent.config;

public class PersistentUtil {
}
