package com.drametia.atom.comm.util;

public class ServiceUtils {
}
