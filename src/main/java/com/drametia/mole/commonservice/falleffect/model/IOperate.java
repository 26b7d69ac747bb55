/*
 * Contract for an effect object that performs its action through executeEffect.
 */
package com.drametia.mole.commonservice.falleffect.model;

public interface IOperate {

	public void executeEffect();
	
}
