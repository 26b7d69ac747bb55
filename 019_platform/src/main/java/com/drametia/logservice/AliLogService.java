package com.drametia.logservice;

public class AliLogService {
}
