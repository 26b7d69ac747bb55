/*
 * Drives a list of AbstractPersist parts against one folder. Saving creates the folder if needed
 * and calls every part's save, either in order or each part in its own thread. Loading calls every
 * part's load in list order, passes along the project the previous part returned, and fails if no
 * part produced one.
 */
package com.drametia.mole.persistent.inf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.progress.IProgressTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Saves a project into its working folder and loads it back, part by part through its persists.
 * With saveStartThread the parts are written in parallel threads; saving still returns only when
 * all are written.
 */
public abstract class AbstractProjectPersistent {
	private File folder;
	private boolean saveStartThread;
	private IProgressTool progressTool;
	/**
	 * Built on the first getPersists call and reused for every later save and load.
	 */
	private List<AbstractPersist> persists;

	protected AbstractProjectPersistent(File folder, boolean saveStartThread) {
		this.folder = folder;
		this.saveStartThread = saveStartThread;
	}

	/** The persists of this version, in loading order: the project part first. */
	protected abstract List<AbstractPersist> createPersists();

	public List<AbstractPersist> getPersists() {
		if (persists == null) {
			persists = createPersists();
		}
		return persists;
	}

	public File getFolder() {
		return folder;
	}

	public boolean isSaveStartThread() {
		return saveStartThread;
	}

	public IProgressTool getProgressTool() {
		return progressTool;
	}

	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

	public void saveProject(final Project project) throws IOException {
		if (!folder.exists()) {
			folder.mkdirs();
		}
		if (!saveStartThread) {
			for (AbstractPersist persist : getPersists()) {
				// Without threads, the first failing part stops the save and the later parts are
				// left unwritten.
				persist.save(project, folder);
			}
			return;
		}
		// Synchronized because the save threads add to it concurrently.
		final List<IOException> errors = Collections.synchronizedList(new ArrayList<IOException>());
		List<Thread> threads = new ArrayList<Thread>();
		for (final AbstractPersist persist : getPersists()) {
			// Each thread is named after its part's file; for example, a part whose file is
			// project.xml runs in thread save-project.xml.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						persist.save(project, folder);
					} catch (IOException e) {
						errors.add(e);
					} catch (RuntimeException e) {
						errors.add(new IOException(e));
					}
				}
			}, "save-" + persist.getFileName());
			thread.start();
			threads.add(thread);
		}
		// Every thread is joined before errors are checked, so each part has finished or failed by
		// the time saving returns.
		for (Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored before failing. Threads that are still running
				// are not waited for.
				Thread.currentThread().interrupt();
				throw new IOException("保存工程被中断", e);
			}
		}
		if (!errors.isEmpty()) {
			// Only the first recorded error is thrown, and with threads which error comes first
			// depends on timing.
			throw errors.get(0);
		}
	}

	public Project loadProject() throws IOException {
		Project project = null;
		for (AbstractPersist persist : getPersists()) {
			// Each part gets the project returned by the part before it, and the first part gets
			// null.
			project = persist.load(project, folder);
		}
		// Null here means that no part returned a project.
		if (project == null) {
			throw new IOException("工程文件中缺少工程数据");
		}
		return project;
	}
}
