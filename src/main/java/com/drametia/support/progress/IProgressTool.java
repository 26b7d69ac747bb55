/*
 * updateProgress passes increments, not totals; DefaultProgressTool and JobProgress both treat it
 * so.
 */
package com.drametia.support.progress;

/** Reports the progress of a long task: its size, steps done, and the current sub task. */
public interface IProgressTool {

	void startProgress(int totalWork);

	void updateProgress(int worked);

	void startSubTask(String name);
}
