/*
 * Keeps the task size and a running sum of the work reported, and writes each sub task name to the
 * info log; nothing is displayed.
 */
package com.drametia.support.progress;

import com.drametia.support.log.HyLogUtil;

/** Progress of a task run without a progress display: counted, and sub tasks logged. */
public class DefaultProgressTool implements IProgressTool {

	private int totalWork;

	private int worked;

	private String subTask;

	public void startProgress(int totalWork) {
		this.totalWork = totalWork;
		this.worked = 0;
	}

	public void updateProgress(int worked) {
		this.worked += worked;
	}

	public void startSubTask(String name) {
		this.subTask = name;
		HyLogUtil.logInfo(name);
	}
}
