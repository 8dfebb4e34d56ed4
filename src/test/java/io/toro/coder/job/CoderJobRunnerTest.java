/*
 * Runs coder jobs on the Eclipse job manager and checks the runner's order of calls: a throw goes
 * through handleException into the stored result, a synchronous user job has its result when
 * runUIJob returns, and cancelling a running job reaches jobCancelled.
 */
package io.toro.coder.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.job.ui.CoderUIJobRunner;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;

class CoderJobRunnerTest {

	@Test
	void aThrowIsHandledAndItsValueCompletesTheJob() throws Exception {
		CompletableFuture<Throwable> handled = new CompletableFuture<>();
		CoderJob<String> job = new AbstractCoderJob<>() {

			@Override
			public String executeJob(IProgressMonitor monitor) throws Exception {
				throw new IOException("unreachable");
			}

			@Override
			public String handleException(IProgressMonitor monitor, Throwable jobException) {
				handled.complete(jobException);
				return "handled";
			}
		};
		CoderJobRunner.getInstance().runJob("failing", job);
		Job.getJobManager().join(null, null);

		assertEquals("unreachable", handled.getNow(null).getMessage());
		// The value handleException returned is the one jobCompleted stored.
		assertEquals("handled", job.getResult());
	}

	@Test
	void aSyncUIJobReturnsAfterTheJobFinished() {
		CoderJob<String> job = new AbstractCoderJob<>() {

			@Override
			public String executeJob(IProgressMonitor monitor) throws Exception {
				Thread.sleep(200);
				return "finished";
			}
		};
		CoderUIJobRunner.getInstance().runUIJob("slow", null, job, true);

		// With sync set, runUIJob joined the job, so its result is already stored here.
		assertEquals("finished", job.getResult());
	}

	@Test
	void cancellingARunningJobCallsJobCancelled() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		CompletableFuture<Void> cancelled = new CompletableFuture<>();
		Job job = CoderJobRunner.createJob("blocked", new AbstractCoderJob<Void>() {

			@Override
			public Void executeJob(IProgressMonitor monitor) throws Exception {
				started.countDown();
				// Blocks until jobCancelled completes the future; without that call it throws
				// after ten seconds and the final assertion fails.
				return cancelled.get(10, TimeUnit.SECONDS);
			}

			@Override
			public void jobCancelled(IProgressMonitor monitor) {
				cancelled.complete(null);
			}
		});
		job.schedule();
		// The latch makes cancel hit a running job, which is when Eclipse calls canceling and so
		// jobCancelled.
		started.await();
		job.cancel();
		job.join();

		assertTrue(cancelled.isDone());
	}
}
