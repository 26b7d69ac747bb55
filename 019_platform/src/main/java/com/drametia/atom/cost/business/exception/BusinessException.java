package com.drametia.atom.cost.business.exception;

public class BusinessException extends Exception {
}
