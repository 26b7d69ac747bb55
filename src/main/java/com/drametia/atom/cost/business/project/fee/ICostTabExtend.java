/*
 * Service interface with one lookup: given a cost quota name, it returns the PolicyFile that an
 * implementation holds for it.
 */
package com.drametia.atom.cost.business.project.fee;

import com.drametia.atom.cost.business.project.policy.PolicyFile;

/** A service that extends the cost tables of a cost quota, e.g. with the policy that leaves employer-supplied materials out (除甲供). */
public interface ICostTabExtend {

	PolicyFile getEJGCostTabExtend(String costQuotaName);
}
