/*
 * Maps each sort to an ordered list of CodeRange rules and answers whether a material may use that
 * sort. Rules are added per sort by replacing or appending lists, and isSortAvailable evaluates
 * them in list order.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecFalleffectFilter {


    private String spec;        // Spec
    private Map<String, List<CodeRange>> sortRangeMapping = new HashMap<String, List<CodeRange>>();//<sort, rangeList>

    /**
     * A sort with no entry returns true. Otherwise the first rule whose scope misses the material
     * ends the check with that rule's !decision; if every rule covers it, the last rule's decision
     * is returned. Example: one rule with prefix "A" and decision true, material "B1": the rule
     * returns false, which differs from true, so false is returned.
     */
    public boolean isSortAvailable(String sort, String material) {
        boolean decision = true;
        if (sortRangeMapping.containsKey(sort)) {
            List<CodeRange> ranges = sortRangeMapping.get(sort);
            for (CodeRange range : ranges) {
                decision = range.decideTakeAction(material);
                if (decision != range.getDecision()) {
                    return decision;
                }
            }
        }
        return decision;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    /**
     * Replaces any list already held for the sort and keeps the caller's list itself; a null list
     * is ignored.
     */
    public void setSortRange(String sort, List<CodeRange> range) {
        if (range != null) {
            this.sortRangeMapping.put(sort, range);
        }
    }

    public void addSortRange(String sort, CodeRange codeRange) {
        if (codeRange == null) {
            return;
        }
        List<CodeRange> ranges = this.getRangeList(sort);
        ranges.add(codeRange);
    }

    /**
     * Creates and registers an empty list on first use, so the add methods never see null.
     */
    private List<CodeRange> getRangeList(String sort) {
        List<CodeRange> range = sortRangeMapping.get(sort);
        if (range == null) {
            range = new ArrayList<CodeRange>();
            sortRangeMapping.put(sort, range);
        }
        return range;
    }

    /**
     * Appends to the existing list, which may be one handed to setSortRange.
     */
    public void addSortRanges(String sort, List<CodeRange> codeRanges) {
        if (codeRanges == null) {
            return;
        }
        List<CodeRange> ranges = this.getRangeList(sort);
        ranges.addAll(codeRanges);
    }
}
