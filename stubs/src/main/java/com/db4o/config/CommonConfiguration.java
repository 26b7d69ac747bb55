package com.db4o.config;

public class CommonConfiguration {
}
