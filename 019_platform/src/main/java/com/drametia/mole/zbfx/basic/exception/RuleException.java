package com.drametia.mole.zbfx.basic.exception;

public class RuleException extends Exception {
}
