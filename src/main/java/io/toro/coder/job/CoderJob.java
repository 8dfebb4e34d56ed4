package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;

/** A piece of work that a job runner runs as an Eclipse job. */
public interface CoderJob<T> {

	/**
	 * Only Exceptions are caught; an Error escapes and skips handleException and jobCompleted.
	 */
	T executeJob(IProgressMonitor monitor) throws Exception;

	/** Called with what executeJob threw; its value is handed to jobCompleted. */
	T handleException(IProgressMonitor monitor, Throwable jobException);

	void jobCompleted(IProgressMonitor monitor, T jobResult);

	/** Called from the cancelling thread while the job runs. */
	void jobCancelled(IProgressMonitor monitor);

	T getResult();
}
