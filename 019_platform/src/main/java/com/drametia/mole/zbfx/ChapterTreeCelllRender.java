package com.drametia.mole.zbfx;

public class ChapterTreeCelllRender {
}
