package com.drametia.atom.comm.mainapp;

public class MainAppType {
}
