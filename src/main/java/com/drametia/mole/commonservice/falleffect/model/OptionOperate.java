/*
 * Serializable pairing of one JXOption with the list of IOperate objects tied to it; both are
 * stored by reference through plain setters, and the list is not copied.
 */
package com.drametia.mole.commonservice.falleffect.model;

import java.io.Serializable;
import java.util.List;

public class OptionOperate implements Serializable{

	private static final long serialVersionUID = 9173309173555390495L;
	private JXOption option;			// JX Option
	private List<IOperate> operates;   // Quota数据
	
	public List<IOperate> getOperates() {
		return operates;
	}
	public void setOperates(List<IOperate> operates) {
		this.operates = operates;
	}
	public JXOption getOption() {
		return option;
	}
	public void setOption(JXOption option) {
		this.option = option;
	}
}
