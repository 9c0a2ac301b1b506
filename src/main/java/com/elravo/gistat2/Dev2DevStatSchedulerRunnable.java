/*
 * Base for scheduled work. The job's constructor fills mSchedulerJob, so getSchedulerJob returns
 * null until the runnable is wrapped in a job.
 */
package com.elravo.gistat2;

/**
 * The work of a scheduler job, which can reach its own job (to remove it, say).
 */
public abstract class Dev2DevStatSchedulerRunnable implements Runnable {
	
	// Set by the job that runs this runnable.
	Dev2DevStatSchedulerJob mSchedulerJob = null;
	
	protected Dev2DevStatSchedulerJob getSchedulerJob() {
		return mSchedulerJob;
	}
	
}
