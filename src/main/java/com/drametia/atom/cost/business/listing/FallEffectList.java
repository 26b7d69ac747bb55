/*
 * Collects fall-effect adjustments in insertion order. addFallEffect wraps each expression in a
 * new FallEffectAdjust, and getFallEffects returns the field itself, so changes made by callers
 * show here.
 */
package com.drametia.atom.cost.business.listing;

import java.util.ArrayList;
import java.util.List;

/** The fall-effect adjustments applied to one quota. */
public class FallEffectList {

	private List<FallEffectAdjust> fallEffects = new ArrayList<FallEffectAdjust>();

	public List<FallEffectAdjust> getFallEffects() {
		return fallEffects;
	}

	public void addFallEffect(String expr) {
		fallEffects.add(new FallEffectAdjust(expr));
	}
}
