/*
 * A thread that polls its job list about every millisecond and lets each job decide whether to
 * fire, given the current time and a phase value. Jobs that fire and are not repeatable are
 * removed. Construction also creates a fixed thread pool, sized at twice the processor count, and
 * starts the thread; execute() hands work to that pool. addJob() links each job back to this
 * scheduler before listing it.
 */
package com.elravo.gistat2;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Dev2DevStatScheduler extends Thread {
	
	private CopyOnWriteArrayList<Dev2DevStatSchedulerJob> mJobs = null;
	private ThreadPoolExecutor mThreadPoolExecutor = null;

	private Dev2DevStatScheduler() {
		
		mJobs = new CopyOnWriteArrayList<Dev2DevStatSchedulerJob>();
		
		int poolSize = Runtime.getRuntime().availableProcessors() * 2;
		// Core and maximum sizes match and the queue is unbounded, so the pool never grows past
		// poolSize and extra tasks wait.
		mThreadPoolExecutor = new ThreadPoolExecutor(poolSize, poolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());		
		
		start();
		
	}
	
	protected static Dev2DevStatScheduler create() {
		return new Dev2DevStatScheduler();
	}
	
	protected void addJob(Dev2DevStatSchedulerJob pJob) {
		
		pJob.setScheduler(this);
		mJobs.add(pJob);
		
	}
	
	protected void removeJob(Dev2DevStatSchedulerJob pJob) {
		
		mJobs.remove(pJob);
		
	}
	
	@Override
	public void run() {
		
		while (!isInterrupted()) {
			
			if (!mJobs.isEmpty()) {
				
				long t = System.currentTimeMillis();
				
				// The copy-on-write list iterates over a snapshot, so removing a job inside this
				// loop is allowed.
				for (Dev2DevStatSchedulerJob job : mJobs) {
					
					// Zero for jobs with no delay; otherwise the time modulo the period, e.g. t =
					// 125000 with period 120000 gives 5000.
					long modulo = job.getDelay() == 0 ? 0 : t % job.getPeriod();
					if (job.execute(t, modulo)) {
						if (!job.isRepeatable()) {
							mJobs.remove(job);
						}
					}
										
				}
			}
			
			try {
				Thread.sleep(1);
				
			} catch (Exception e) {
				// The sleep clears the flag: set it again, so the loop ends.
				interrupt();
			}
			
		}
		
	}
			
	protected void execute(Runnable pJob) {
		
		mThreadPoolExecutor.execute(pJob);
		
	}
	
}
