package com.drametia.atom.comm;

public class CommException extends Exception {
}
