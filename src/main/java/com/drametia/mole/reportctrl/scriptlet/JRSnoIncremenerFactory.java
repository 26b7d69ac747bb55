/*
 * Hands the same static incrementer to every variable and calculation type, so all numbering
 * through this factory shares one counter.
 */
package com.drametia.mole.reportctrl.scriptlet;

import net.sf.jasperreports.engine.fill.JRIncrementer;
import net.sf.jasperreports.engine.fill.JRIncrementerFactory;

public class JRSnoIncremenerFactory implements JRIncrementerFactory {
    private static JRSnoIncrementer inc = new JRSnoIncrementer();

    public JRIncrementer getIncrementer(byte calculation) {
        return inc;
    }

    /**
     * Restarts numbering at 1; before any reset the counter begins at 0.
     */
    public static void reset() {
        JRSnoIncremenerFactory.inc.setIndex(1);
    }
}
