package com.drametia.mole.zbfx.action.check;

public class Match {
}
