package com.db4o;

public class Db4oEmbedded {
}
