package com.drametia.mole.zbfx.action.check;

/** A match condition of a check rule; the rule only keeps its conditions as a list. */
public class Match {
}
