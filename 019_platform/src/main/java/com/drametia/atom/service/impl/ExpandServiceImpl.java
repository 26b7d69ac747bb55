package com.drametia.atom.service.impl;

public class ExpandServiceImpl {
}
