/*
 * Decides whether a code is covered by one rule: the code must start with the prefix, and its
 * remainder must fall inside at least one inclusive [left, right] range. A covered code yields the
 * configured decision and an uncovered one yields its opposite. Ranges compare length first and
 * then text, so digit strings order as numbers without being parsed.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.util.ArrayList;
import java.util.List;

public class CodeRange {

    private String prefix;
    private List<String[]> ranges;
    private boolean decision;

    /**
     * The defaults make a rule with only a prefix return true for every code carrying that prefix.
     */
    public CodeRange() {
        this.ranges = new ArrayList<String[]>();
        this.decision = true;
    }

    public String getPrefix() {
        return prefix;
    }


    /**
     * Example: prefix "M", range {"5","12"}, code "M9": remainder "9" is at least "5" and shorter
     * than "12", so decision is returned; "M13" is longer than "12", so !decision is returned.
     */
    public boolean decideTakeAction(String code) {
        boolean selected = (!decision);
        if (code == null || !code.startsWith(prefix)) {
            return selected;
        }
        // With no ranges the prefix alone decides.
        if (ranges == null || ranges.isEmpty()) {
            return decision;
        }
        code = code.substring(prefix.length());
        for (String[] scope : ranges) {
            if ((gtOrEqlLeft(code, scope[0]) && ltOrEqlRight(code, scope[1]))) {
                return decision;
            }
        }
        return selected;
    }


    /**
     * A longer code counts as greater, so "100" >= "99" even though text order would say
     * otherwise.
     */
    private boolean gtOrEqlLeft(String code, String leftStr) {
        int codeLen = code.length();
        int leftLen = leftStr.length();
        if (codeLen > leftLen) {
            return true;
        }
        if (codeLen < leftLen) {
            return false;
        }
        if (code.compareTo(leftStr) >= 0) {
            return true;
        }
        return false;
    }

    private boolean ltOrEqlRight(String code, String rightStr) {
        int codeLen = code.length();
        int rightLen = rightStr.length();
        if (codeLen > rightLen) {
            return false;
        }
        if (codeLen < rightLen) {
            return true;
        }
        if (code.compareTo(rightStr) <= 0) {
            return true;
        }
        return false;
    }

    public List<String[]> getRanges() {
        return ranges;
    }

    public void setRanges(List<String[]> ranges) {
        this.ranges = ranges;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setDecision(boolean decision) {
        this.decision = decision;
    }

    public boolean getDecision() {
        return this.decision;
    }

    /**
     * Ranges are appended and checked in insertion order; the first match wins.
     */
    public void addRange(String left, String right) {
        String[] scope = {left, right};
        this.ranges.add(scope);
    }
}
