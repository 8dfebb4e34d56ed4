/*
 * Checks the database manager end to end against the example host. Each test gets two instances,
 * local and staging, whose servers both hold orders, with staging disconnected before the manager
 * starts, and a queue that collects the manager's changed events. Tests reach the servers directly
 * through server, drive the manager through its methods or through events sent to the host, and
 * wait on the job manager or the queue before checking the cache.
 */
package io.toro.coder.database.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.host.Host;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.DatabaseApi;
import io.toro.integrate.core.event.DatabaseEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

/** Runs the plug-in in the example host, as the start does. */
class IntegrateDatabaseManagerImplTest {

	private final Database orders = new Database("orders");
	private final Database billing = new Database("billing");
	/**
	 * Filled by the handler registered in start, on whichever thread delivers the event; JUnit
	 * makes it anew for each test.
	 */
	private final BlockingQueue<Event> changed = new LinkedBlockingQueue<>();
	private Host host;
	private IntegrateDatabaseManagerImpl manager;

	@BeforeEach
	void start() throws Exception {
		host = new Host("local", "staging");
		// Saved before start, when the host has no coder event handler yet, so the manager learns
		// of these databases only from what it loads once started.
		server("local").saveDatabase(orders);
		server("staging").saveDatabase(orders);
		host.disconnect("staging");
		host.register(changed::add, "coder/integrate/database/changed");
		manager = host.start();
		// Waits for every job, among them any that start scheduled, so each test begins with a
		// filled cache.
		Job.getJobManager().join(null, null);
	}

	private DatabaseApi server(String instanceName) {
		return host.getApiFactoryFromPath(instanceName).orElseThrow().getDatabaseApi();
	}

	private Event awaitChanged() throws InterruptedException {
		// Null after ten seconds without an event, which makes a caller's getProperty throw.
		return changed.poll(10, TimeUnit.SECONDS);
	}

	@Test
	void activationCachesConnectedInstancesOnly() {
		assertEquals(Optional.of(orders), manager.getDatabase("local", "orders"));
		assertFalse(manager.getDrivers("local").isEmpty());
		// Staging was disconnected when the manager started, so nothing of it is cached, though
		// its server holds orders.
		assertEquals(List.of(), manager.getDatabases("staging"));
	}

	@Test
	void startStopAndRestart() {
		manager.startDatabase("local", orders);
		assertTrue(manager.testConnection("local", orders));
		manager.stopDatabase("local", orders);
		assertFalse(manager.testConnection("local", orders));
		manager.restartDatabase("local", orders);
		assertTrue(manager.testConnection("local", orders));
	}

	@Test
	void saveAndRemoveReachTheServer() {
		assertTrue(manager.saveDatabase("local", billing));
		// The server keeps databases sorted by name, hence billing before orders.
		assertEquals(List.of(billing, orders), server("local").getDatabases());
		manager.removeDatabase("local", "orders");
		assertEquals(List.of(billing), server("local").getDatabases());
	}

	@Test
	void saveIsFalseForAnInstanceWithoutApi() {
		assertFalse(manager.saveDatabase("nowhere", orders));
	}

	@Test
	void aFailedTestIsReportedWithItsCause() throws Exception {
		PrintStream stderr = System.err;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		// The stub status manager writes to standard error; this captures it, and finally restores
		// the old stream even if the assertion fails.
		System.setErr(new PrintStream(report, true));
		try {
			assertFalse(manager.testConnection("local", orders));
		} finally {
			System.setErr(stderr);
		}
		// The report's first line must be the server's own message, not one with an exception
		// class name in front of it.
		assertTrue(report.toString().startsWith("Database 'orders' is not running"), report.toString());

		CompletableFuture<Boolean> result = new CompletableFuture<>();
		manager.testConnectionAsync("local", orders, result::complete);
		assertFalse(result.get(10, TimeUnit.SECONDS));
	}

	@Test
	void aCancelledTestIsFalse() {
		// Cancels every job the moment it starts running, so the connection test never completes
		// normally and must count as false.
		IJobChangeListener cancel = new JobChangeAdapter() {

			@Override
			public void running(IJobChangeEvent event) {
				event.getJob().cancel();
			}
		};
		Job.getJobManager().addJobChangeListener(cancel);
		try {
			assertFalse(manager.testConnection("local", orders));
		} finally {
			Job.getJobManager().removeJobChangeListener(cancel);
		}
	}

	@Test
	void serverEventsUpdateTheCache() throws Exception {
		// The server fires DELETED to the host's coder event handler, and the manager then posts a
		// changed event naming the database.
		server("local").deleteDatabase("orders");
		assertEquals("orders", awaitChanged().getProperty("databaseName"));
		assertEquals(List.of(), manager.getDatabases("local"));
		server("local").saveDatabase(billing);
		assertEquals("billing", awaitChanged().getProperty("databaseName"));
		assertEquals(List.of(billing), manager.getDatabases("local"));
	}

	@Test
	void aDeletedEventDropsTheDatabaseUntilARefresh() throws Exception {
		// Sent on this thread straight to the manager while the server keeps orders; the first
		// instance is local, since the host sorts instances by name.
		host.sendEvent(new Event("coder/integrate/database", Map.of("data", new CoderIntegrateEvent<>(
				host.getInstances().iterator().next(), new DatabaseEvent(DatabaseEvent.Event.DELETED, orders)))));
		assertEquals(List.of(), manager.getDatabases("local"));
		// Takes the changed event of the deletion, so the next wait sees the refresh's.
		awaitChanged();

		host.sendEvent(new Event("coder/integrate/database/refresh", Map.of("projectName", "local")));
		assertEquals("local", awaitChanged().getProperty("projectName"));
		assertEquals(List.of(orders), manager.getDatabases("local"));
	}

	@Test
	void aRefreshWithoutProjectNameDoesNothing() {
		AtomicInteger scheduled = new AtomicInteger();
		IJobChangeListener listener = new JobChangeAdapter() {

			@Override
			public void scheduled(IJobChangeEvent event) {
				scheduled.incrementAndGet();
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		// sendEvent delivers on this thread, so the manager has handled the event before the
		// listener is removed, and no job may have been scheduled meanwhile.
		host.sendEvent(new Event("coder/integrate/database/refresh", Map.of()));
		Job.getJobManager().removeJobChangeListener(listener);
		assertEquals(0, scheduled.get());
	}

	@Test
	void instanceChangesUpdateTheCache() throws Exception {
		host.disconnect("local");
		assertEquals(List.of(), manager.getDatabases("local"));
		host.connect("staging");
		host.connect("local");
		// Reconnecting schedules loads, so join waits for them; staging now shows the orders saved
		// before the manager started.
		Job.getJobManager().join(null, null);
		assertEquals(List.of(orders), manager.getDatabases("local"));
		assertEquals(List.of(orders), manager.getDatabases("staging"));
	}

	@Test
	void disposeDropsTheListsAndStopsListening() throws Exception {
		// After dispose the lists are gone and the manager no longer hears instance changes, so
		// connecting local again loads nothing.
		manager.dispose();
		assertEquals(List.of(), manager.getDatabases("local"));
		host.connect("local");
		Job.getJobManager().join(null, null);
		assertEquals(List.of(), manager.getDatabases("local"));
	}

	@Test
	void coreDatabasesAreReserved() {
		assertTrue(IntegrateDatabaseManager.isReserved("core"));
		assertFalse(IntegrateDatabaseManager.isReserved("orders"));
	}
}
