package com.drametia.atom.comm;

public class ServiceFactory {
}
