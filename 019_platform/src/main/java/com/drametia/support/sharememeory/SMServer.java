package com.drametia.support.sharememeory;

public class SMServer {
}
