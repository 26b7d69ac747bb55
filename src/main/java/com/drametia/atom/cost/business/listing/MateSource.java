/*
 * Origin of a material entry; a new Material starts with ProjectMate.
 */
package com.drametia.atom.cost.business.listing;

/** Where a material entry comes from: the system library, the project, or the user. */
public enum MateSource {
	SYSMate, ProjectMate, CustomMate;
}
