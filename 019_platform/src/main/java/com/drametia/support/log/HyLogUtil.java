package com.drametia.support.log;

public class HyLogUtil {
}
