/*
 * Pairs a runnable with its timing for Dev2DevStatScheduler, which polls execute with the current
 * time; a due job hands its runnable back to the scheduler to run and moves its own due time
 * forward. setScheduler must come before the first execute, because execute passes the runnable to
 * mScheduler. The constructor also links the runnable to this job.
 */
package com.elravo.gistat2;

/**
 * A runnable with its timing: due delay ms after it is made, then every period ms if repeatable.
 */
public final class Dev2DevStatSchedulerJob {
	
	private Dev2DevStatSchedulerRunnable mRunnable;
	private long mDelay;
	private long mPeriod;
	private boolean mRepeatable;
	private long mDueTime;
	private Dev2DevStatScheduler mScheduler = null;
	
	protected Dev2DevStatSchedulerJob(Dev2DevStatSchedulerRunnable pRunnable, long pDelay, long pPeriod, boolean pRepeatable) {
		
		mRunnable = pRunnable;
		mDelay = pDelay;
		mPeriod = pPeriod;
		mRepeatable = pRepeatable;
		// The delay counts from when the job is made, not from when it is added to a scheduler.
		mDueTime = System.currentTimeMillis() + pDelay;
		// This back-link is what getSchedulerJob returns from inside the running work.
		pRunnable.mSchedulerJob = this;
		
	}
	
	protected void setScheduler(Dev2DevStatScheduler pScheduler) {
		mScheduler = pScheduler;
	}
	
	protected long getDelay() {
		return mDelay;
	}
	
	protected long getPeriod() {
		return mPeriod;
	}
	
	protected boolean isRepeatable() {
		return mRepeatable;
	}
	
	/**
	 * When the job is due at pTime, hands its runnable to the scheduler's pool, makes the next
	 * run due a period later and returns true.
	 */
	protected boolean execute(long pTime, long pModulo) {
		
		if (pTime < mDueTime) {
			return false;
		}
		
		// The next due time counts from the poll time, not the old due time, so late polls are
		// never caught up: due at 1000, polled at 1030 with period 50, the next run is due at
		// 1080.
		mDueTime = pTime + mPeriod;
		mScheduler.execute(mRunnable);
		return true;
		
	}
	
}
