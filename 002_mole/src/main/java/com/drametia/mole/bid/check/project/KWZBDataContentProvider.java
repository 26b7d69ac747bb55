package com.drametia.mole.bid.check.project;

public class KWZBDataContentProvider {
}
