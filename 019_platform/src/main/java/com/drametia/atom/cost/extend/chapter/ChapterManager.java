package com.drametia.atom.cost.extend.chapter;

public class ChapterManager {
}
