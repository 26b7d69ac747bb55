package com.drametia.mole.query.db4o.impl;

public class Db4oConnectionPool {
}
