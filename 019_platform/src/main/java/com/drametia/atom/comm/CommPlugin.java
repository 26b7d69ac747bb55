package com.drametia.atom.comm;

public class CommPlugin {
}
