/*
 * The only thing declared here is the enum of message directions.
 */
package com.drametia.atom.core.costintf;

/** Recalculation messages passed along the project tree: down to the children or up to the owners. */
public interface IMessage {
	public enum MsgType {
		DOWNMSG_TYPE, UPMSG_TYPE;
	}
}
