package com.drametia.atom.core.costintf;

public interface IMessage {
	public enum MsgType {
		DOWNMSG_TYPE, UPMSG_TYPE;
	}
}
