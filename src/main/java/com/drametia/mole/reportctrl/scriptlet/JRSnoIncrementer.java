/*
 * Produces consecutive sequence numbers for a report variable, ignoring the expression value.
 */
package com.drametia.mole.reportctrl.scriptlet;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.fill.AbstractValueProvider;
import net.sf.jasperreports.engine.fill.JRFillVariable;
import net.sf.jasperreports.engine.fill.JRIncrementer;

public class JRSnoIncrementer implements JRIncrementer {
    private int index = 0;

    public JRSnoIncrementer() {
        super();
    }

    public Object increment(JRFillVariable variable,
            Object expressionValue, AbstractValueProvider valueProvider)
            throws JRException {
        // estimation passes must not advance the sequence number
        if (AbstractValueProvider.getEstimatedValueProvider() == valueProvider) {
            return 0;
        }
        // Returns the current value, then advances it, so after setIndex(1) successive calls yield
        // 1, 2, 3; the int is boxed to an Integer.
        return index++;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
