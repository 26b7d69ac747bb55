package com.drametia.basic.ui.tag;

public class TagManager {
}
