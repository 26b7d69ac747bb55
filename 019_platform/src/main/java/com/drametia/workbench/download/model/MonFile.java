package com.drametia.workbench.download.model;

public class MonFile {
}
