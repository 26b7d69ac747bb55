/*
 * Holds one quota number and its spec; SpecFallEffect keeps a list of these as its non-JX quota
 * data.
 */
package com.drametia.mole.commonservice.falleffect.model;

/**
 * 获取可用的非JX Quota
 *
 */
public class NoJXQuota {

	private String qno;			// Quota Number
	private String spec;		// Quota Spec
	
	public String getQno(){
		return qno;
	}
	public void setQno(String qno){
		this.qno = qno;
	}
	public String getSpec(){
		return spec;
	}
	public void setSpec(String spec){
		this.spec = spec;
	}
}
