/*
 * Turns a coder job into an Eclipse Job whose run calls executeJob, then handleException on a
 * throw, then jobCompleted with either value unless the monitor reports cancellation; createJob
 * leaves scheduling to its caller, while runJob schedules at once.
 */
package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/** Runs coder jobs as background Eclipse jobs. */
public class CoderJobRunner {

	private static final CoderJobRunner INSTANCE = new CoderJobRunner();

	public static CoderJobRunner getInstance() {
		return INSTANCE;
	}

	public <T> void runJob(String name, CoderJob<T> coderJob) {
		createJob(name, coderJob).schedule();
	}

	/** The Eclipse job that runs the coder job; a cancelled job completes with nothing. */
	public static <T> Job createJob(String name, CoderJob<T> coderJob) {
		return new Job(name) {

			// Volatile because run sets it on the job's thread and canceling reads it on the
			// thread that calls cancel.
			private volatile IProgressMonitor monitor;

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				this.monitor = monitor;
				T result;
				try {
					result = coderJob.executeJob(monitor);
				} catch(Exception e) {
					result = monitor.isCanceled() ? null : coderJob.handleException(monitor, e);
				}
				// A cancelled job returns CANCEL_STATUS here even when executeJob returned
				// normally, so it never reaches jobCompleted.
				if(monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				coderJob.jobCompleted(monitor, result);
				return Status.OK_STATUS;
			}

			@Override
			protected void canceling() {
				coderJob.jobCancelled(monitor);
			}
		};
	}
}
