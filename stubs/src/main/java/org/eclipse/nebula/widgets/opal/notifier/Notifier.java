package org.eclipse.nebula.widgets.opal.notifier;

public class Notifier {
}
