package com.drametia.mole.query.comm;

public class LocalServiceStrategy {
}
