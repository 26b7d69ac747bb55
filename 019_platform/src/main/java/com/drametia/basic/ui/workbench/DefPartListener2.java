package com.drametia.basic.ui.workbench;

public class DefPartListener2 {
}
