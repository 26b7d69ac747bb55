package org.eclipse.nebula.widgets.collapsiblebuttons;

public class CustomButton {
}
