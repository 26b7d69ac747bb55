package com.drametia.mole.query.access.impl;

public class AbstractFileTransfer {
}
