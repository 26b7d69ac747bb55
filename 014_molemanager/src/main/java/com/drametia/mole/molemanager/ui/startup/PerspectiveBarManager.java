package com.drametia.mole.molemanager.ui.startup;

public class PerspectiveBarManager {
}
