package org.eclipse.ui.internal;

public class PerspectiveBarManager {
}
