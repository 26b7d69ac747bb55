package com.db4o.config;

public class EmbeddedConfiguration {
}
