package com.drametia.mole.ss.exception;

public class SSImportException extends RuntimeException {
}
