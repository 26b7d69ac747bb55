package com.drametia.mole.sl.convert;

public class SLImportException extends Exception {
}
