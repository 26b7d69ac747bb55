package com.drametia.basic.ui.workbench;

import org.eclipse.ui.IPartListener2;

/** Part listener whose events all do nothing unless a subclass overrides them. */
public class DefPartListener2 implements IPartListener2 {
}
