package com.db4o.query;

public class Query {
}
