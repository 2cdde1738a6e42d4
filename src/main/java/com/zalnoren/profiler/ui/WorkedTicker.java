package com.zalnoren.profiler.ui;

/**
 * Advances the heap dump progress by one unit.
 */
class WorkedTicker implements Runnable {

	final HeapDumpJob job;

	WorkedTicker(HeapDumpJob job) {
		this.job = job;
	}

	/**
	 * The monitor is read again here; the job may have cleared it after isCancelled returned.
	 */
	public void run() {
		if (!job.isCancelled()) {
			HeapDumpJob.monitorOf(job).worked(1);
		}
	}
}
