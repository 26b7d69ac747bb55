/*
 * Groups what the fall-effect logic holds for one quota spec: sorted configurable groups and a
 * sort filter for the JX path, and a plain quota list for the non-JX path. Every field is stored
 * and returned by reference with no checks, so a field never set stays null.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.util.List;

public class SpecFallEffect {

	private String spec;								// Quota Spec
	private List<JXConGroupSort> conGroupSorts;			// JX功能的Configurable的Sort的Group数据
	private SpecFalleffectFilter specFalleffectFilter;				// JX功能的Sort过滤条件数据        
	private List<NoJXQuota> quotas;				// 非JX功能的Quota数据
	
	public List<JXConGroupSort> getConGroupSorts() {
		return conGroupSorts;
	}
	public void setConGroupSorts(List<JXConGroupSort> conGroupSorts) {
		this.conGroupSorts = conGroupSorts;
	}
	public SpecFalleffectFilter getSpecFalleffectFilter() {
		return specFalleffectFilter;
	}
	public void setSpecFalleffectFilter(SpecFalleffectFilter specFalleffectFilter) {
		this.specFalleffectFilter = specFalleffectFilter;
	}
	public String getSpec() {
		return spec;
	}
	public void setSpec(String spec) {
		this.spec = spec;
	}
	public List<NoJXQuota> getQuotas() {
		return quotas;
	}
	public void setQuotas(List<NoJXQuota> quotas) {
		this.quotas = quotas;
	}

	
}
