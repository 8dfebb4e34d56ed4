package io.toro.coder.job.ui;

import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/** Runs coder jobs as user jobs, which the IDE shows with their progress. */
public class CoderUIJobRunner {

	private static final CoderUIJobRunner INSTANCE = new CoderUIJobRunner();

	public static CoderUIJobRunner getInstance() {
		return INSTANCE;
	}

	/** With sync, returns only after the job has finished. */
	public <T> void runUIJob(String name, ISchedulingRule rule, CoderJob<T> coderJob, boolean sync) {
		Job job = CoderJobRunner.createJob(name, coderJob);
		job.setUser(true);
		// A null rule lets the job run alongside any other job.
		job.setRule(rule);
		job.schedule();
		if(sync) {
			try {
				job.join();
			} catch(InterruptedException e) {
				// Keeps the interrupt flag; the method then returns before the job has finished.
				Thread.currentThread().interrupt();
			}
		}
	}
}
