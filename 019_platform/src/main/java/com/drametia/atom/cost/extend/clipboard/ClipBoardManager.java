package com.drametia.atom.cost.extend.clipboard;

public class ClipBoardManager {
}
