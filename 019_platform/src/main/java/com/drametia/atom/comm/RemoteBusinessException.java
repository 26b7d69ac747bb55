package com.drametia.atom.comm;

public class RemoteBusinessException extends RuntimeException {
}
