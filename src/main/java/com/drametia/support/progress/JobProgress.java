/*
 * Adapts IProgressTool to an Eclipse IProgressMonitor and tracks whether a task has begun. A
 * message set before startProgress becomes the task name, and one set later renames the running
 * task.
 */
package com.drametia.support.progress;

import org.eclipse.core.runtime.IProgressMonitor;

/** Progress shown through an Eclipse progress monitor (a job or a progress dialog). */
public class JobProgress implements IProgressTool {

	private IProgressMonitor monitor;

	private String message = "";

	private boolean started = false;

	public JobProgress(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	public void setMessage(String message) {
		this.message = message == null ? "" : message;
		if (started) {
			monitor.setTaskName(this.message);
		}
	}

	public void startProgress(int totalWork) {
		// A negative size maps to the monitor's unknown-amount mode.
		monitor.beginTask(message, totalWork < 0 ? IProgressMonitor.UNKNOWN : totalWork);
		started = true;
	}

	public void updateProgress(int worked) {
		monitor.worked(worked);
	}

	public void startSubTask(String name) {
		monitor.subTask(name);
	}

	public void clearProgress() {
		monitor.done();
		started = false;
	}
}
