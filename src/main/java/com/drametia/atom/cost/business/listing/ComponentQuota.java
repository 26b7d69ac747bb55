package com.drametia.atom.cost.business.listing;

/** A quota under a component material (构件): its contents count as the component's use of materials. */
public class ComponentQuota extends Quota {
}
