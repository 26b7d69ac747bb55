/*
 * Serializable quota-effect record that implements IOperate with an empty executeEffect. It keeps
 * spec-eng location, spec-eng and LNO twice, as plain fields and as "13" fields, and
 * QuotaEffectUtil picks one set by listing database. Those six accessors are package-private, so
 * outside code reaches them through that helper. Equality compares eight string fields through
 * StringUtil.sameStr.
 */
package com.drametia.mole.commonservice.falleffect.model;

import com.drametia.support.tools.StringUtil;

import java.io.Serializable;

public class QuotaEffect implements IOperate, Serializable{

	private static final long serialVersionUID = -7420359638447878355L;
	private String	specEngLoc;			// Spec Eng Location 
	private String	specEng;			// Spec Eng
	private String	lno;				// 用LNO
	private String	specEngLoc13;					// Spec Eng Location  迁移13
	private String	specEng13;						// Spec Eng 迁移13
	private String	lno13;							// 用LNO 迁移13
	private String	qno;				// Quota Number
	private String	unit;				// Quota Unit
	private String	qtyExp;				// Quota 数量表达式

	/**
	 * Package-private: only classes in this package, such as QuotaEffectUtil, can read this value.
	 */
	String getSpecEngLoc() {
		return specEngLoc;
	}
	public void setSpecEngLoc(String specEngLoc) {
		this.specEngLoc = specEngLoc;
	}
	String getLno() {
		return lno;
	}
	void setLno(String lno) {
		this.lno = lno;
	}
	public String getQno(){ 
		return qno;
	}
	public void setQno(String qno) {
		this.qno = qno;
	}
	public String getUnit() { 
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	String getSpecEng() {
		return specEng;
	}
	void setSpecEng(String specEng) {
		this.specEng = specEng;
	}
	/**
	 * Does nothing; an effect of this type holds data only.
	 */
	@Override
	public void executeEffect() {
		
	}
	@Override
	public boolean equals(Object obj){
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof QuotaEffect)){
			return false;
		}
		QuotaEffect quotaEffect = (QuotaEffect)obj;
		// qtyExp is not compared, so two effects that differ only in their quantity expression
		// count as equal.
		if (StringUtil.sameStr(specEngLoc, quotaEffect.getSpecEngLoc()) &&
			StringUtil.sameStr(specEng, quotaEffect.getSpecEng()) &&
			StringUtil.sameStr(lno, quotaEffect.getLno()) &&
			// V13迁移
			StringUtil.sameStr(specEngLoc13, quotaEffect.getSpecEngLoc13()) &&
			StringUtil.sameStr(specEng13, quotaEffect.getSpecEng13()) &&
			StringUtil.sameStr(lno13, quotaEffect.getLno13()) &&
			StringUtil.sameStr(qno, quotaEffect.getQno()) &&
			StringUtil.sameStr(unit, quotaEffect.getUnit())){
			return true;
		}
		return false;
	}
	
	String getSpecEngLoc13() {
		return specEngLoc13;
	}
	void setSpecEngLoc13(String specEngLoc13) {
		this.specEngLoc13 = specEngLoc13;
	}
	String getSpecEng13() {
		return specEng13;
	}
	void setSpecEng13(String specEng13) {
		this.specEng13 = specEng13;
	}
	String getLno13() {
		return lno13;
	}
	void setLno13(String lno13) {
		this.lno13 = lno13;
	}
	public String getQtyExp() {
		return qtyExp;
	}
	public void setQtyExp(String qtyExp) {
		this.qtyExp = qtyExp;
	}

}
