/*
 * Gives coder jobs a default handling of failure and result: a runner hands what executeJob
 * returned, or what handleException returned after a throw, to jobCompleted, which stores it for
 * getResult. A failure is logged and shown through the status manager and leaves null as the
 * result.
 */
package io.toro.coder.job;

import io.toro.coder.core.util.ExceptionUtil;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.statushandlers.StatusManager;

/** Keeps the result that the job completed with, and reports a failure to the user. */
public abstract class AbstractCoderJob<T> implements CoderJob<T> {

	/**
	 * Volatile because jobCompleted writes it on the job's thread while getResult may read it from
	 * any other.
	 */
	private volatile T result;

	public static AbstractCoderJob<Void> createSimpleJob(Consumer<IProgressMonitor> task) {
		return new AbstractCoderJob<Void>() {

			@Override
			public Void executeJob(IProgressMonitor monitor) {
				task.accept(monitor);
				return null;
			}
		};
	}

	@Override
	public T handleException(IProgressMonitor monitor, Throwable jobException) {
		StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(null, jobException),
				StatusManager.LOG | StatusManager.SHOW);
		return null;
	}

	@Override
	public void jobCompleted(IProgressMonitor monitor, T jobResult) {
		result = jobResult;
	}

	@Override
	public void jobCancelled(IProgressMonitor monitor) {
	}

	@Override
	public T getResult() {
		return result;
	}
}
