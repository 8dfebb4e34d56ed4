/*
 * Keeps per-instance caches of the databases and drivers fetched from Integrate instances, and
 * forwards start, stop, restart, save, delete and connection-test requests to each instance's
 * database API through UI jobs. The caches are filled by a background job on activation, refilled
 * when instances are added or connected, and refilled or trimmed when database events arrive on
 * coder/integrate/database or a refresh is requested on coder/integrate/database/refresh. After
 * each event-driven update it posts coder/integrate/database/changed with the instance name as
 * projectName. Each public operation has a blocking and an async variant that share one private
 * method with a sync flag.
 */
package io.toro.coder.database.core;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.Driver;
import io.toro.integrate.core.event.DatabaseEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * The wildcard topic also delivers the coder/integrate/database/changed events this class posts
 * itself; no branch in handleEvent matches that topic, so they are ignored.
 */
@SuppressWarnings("restriction")
@Component(
		service = {IntegrateDatabaseManager.class, EventHandler.class},
		property = {
				"event.topics=coder/integrate/database", 
				"event.topics=coder/integrate/database/*"
		}, immediate = true)
public class IntegrateDatabaseManagerImpl implements IntegrateDatabaseManager, EventHandler, IntegrateInstanceListener {

	// Job name shared by every cache-filling job.
	private static final String MSG_CACHING = "Caching Integrate Databases";
	
	@Reference
	private IntegrateInstanceManager instanceManager;
	@Reference
	private EventAdmin eventBroker;
	
	// Instance name to its databases; values are the CopyOnWriteArrayList built by
	// retrieveDatabases, or an empty list when retrieval failed.
	private ConcurrentMap<String, List<Database>> databaseCache;
	// Instance name to its drivers, filled by the same jobs that fill databaseCache.
	private ConcurrentMap<String, List<Driver>> driversCache;
	
	@Activate
	public void init() {
		
		// The maps must exist before the listener registration and the caching job below, since
		// both write to them.
		databaseCache = new ConcurrentHashMap<>();
		driversCache = new ConcurrentHashMap<>();
		
		instanceManager.getIntegrateInstanceStore().addIntegrateInstanceListener(this);
		
		// Fetching runs off the activation thread over instances connected at this moment; until
		// it finishes, getDatabases and getDrivers return empty lists.
		CoderJobRunner.getInstance().runJob(MSG_CACHING, AbstractCoderJob.createSimpleJob(monitor -> {
			List<String> instances = instanceManager.getIntegrateInstanceStore().getInstances().stream()
					.filter(IntegrateInstance::isConnected)
					.map(IntegrateInstance::getName)
					.collect(Collectors.toList());
			cacheDatabases(instances);
			cacheDrivers(instances);
		}));
	}
	
	@Deactivate
	public void dispose() {
		databaseCache.clear();
		instanceManager.getIntegrateInstanceStore().removeIntegrateInstanceListener(this);
	}
	
	// Returns the cached list object, not a copy; an unknown or not-yet-cached instance yields an
	// empty list.
	@Override
	public List<Database> getDatabases(String integrateInstanceName) {
		return databaseCache.getOrDefault(integrateInstanceName, Collections.emptyList());
	}
	
	// Matches by exact name and returns the first hit; databaseName must be non-null because
	// equals is called on it whenever the list is non-empty.
	@Override
	public Optional<Database> getDatabase(String integrateInstanceName, String databaseName) {
		List<Database> databases = getDatabases(integrateInstanceName);
		
		if(!databases.isEmpty()) {
			return databases.stream()
					.filter(database -> databaseName.equals(database.name()))
					.findFirst();
		}
		
		return Optional.empty();
	}
	
	@Override
	public void startDatabase(String integrateInstanceName, Database database) {
		startDatabase(integrateInstanceName, database, true);
	}
	
	@Override
	public void startDatabaseAsync(String integrateInstanceName, Database database) {
		startDatabase(integrateInstanceName, database, false);
	}
	
	// The sync flag is passed straight to runUIJob; if the instance name resolves to no API
	// factory the job does nothing and reports no error.
	private void startDatabase(String integrateInstanceName, Database database, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(String.format("Starting Database '%s'", database.name()),
				null, AbstractCoderJob.createSimpleJob(monitor -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName).ifPresent(
							factory -> factory.getDatabaseApi().startDatabase(database.name()));
				}), sync);
	}

	@Override
	public void stopDatabase(String integrateInstanceName, Database database) {
		stopDatabase(integrateInstanceName, database, true);
	}
	
	@Override
	public void stopDatabaseAsync(String integrateInstanceName, Database database) {
		stopDatabase(integrateInstanceName, database, false);
	}
	
	private void stopDatabase(String integrateInstanceName, Database database, boolean sync) {
		
		// Reserved core databases need user confirmation first; cancelling the dialog returns
		// before any job is scheduled.
		if(IntegrateDatabaseManager.isReserved(database.name())) {
			if(! MessageDialog.openConfirm(PlatformUI.getWorkbench().getDisplay().getActiveShell(), 
					"Stop Core Database", 
					"Are you sure you want to stop a core database? The Integrate instance might need to be restarted after making your changes.")) {
				return;
			}
		}
		
		CoderUIJobRunner.getInstance().runUIJob(String.format("Stopping Database '%s'", database.name()),
				null, AbstractCoderJob.createSimpleJob(monitor -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName).ifPresent(
							factory -> factory.getDatabaseApi().stopDatabase(database.name()));
				}), sync);
	}

	@Override
	public void restartDatabase(String integrateInstanceName, Database database) {
		restartDatabase(integrateInstanceName, database, true);
	}
	
	@Override
	public void restartDatabaseAsync(String integrateInstanceName, Database database) {
		restartDatabase(integrateInstanceName, database, false);
	}
	
	private void restartDatabase(String integrateInstanceName, Database database, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(String.format("Restarting Database '%s'", database.name()),
				null, AbstractCoderJob.createSimpleJob(monitor -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName)
						.ifPresent(factory -> {
							// Three work units: stop counts as 1 and start as the remaining 2, so
							// the bar is full after both calls; if stop throws, start is never
							// attempted.
							SubMonitor subMonitor = SubMonitor.convert(monitor, 3);
							subMonitor.setTaskName("Stopping Database");
							factory.getDatabaseApi().stopDatabase(database.name());
							subMonitor.worked(1);
							subMonitor.setTaskName("Starting Database");
							factory.getDatabaseApi().startDatabase(database.name());
							subMonitor.worked(2);
						});
				}), sync);
	}
	
	@Override
	public boolean saveDatabase(String integrateInstanceName, Database database) {
		return saveDatabase(integrateInstanceName, database, true);
	}
	
	@Override
	public void saveDatabaseAsync(String integrateInstanceName, Database database) {
		saveDatabase(integrateInstanceName, database, false);
	}
	
	private boolean saveDatabase(String integrateInstanceName, Database database, boolean sync) {
		// Success means the API returned a non-null Database; a missing factory or a null return
		// gives false.
		CoderJob<Boolean> job = new AbstractCoderJob<Boolean>() {

			@Override
			public Boolean executeJob(IProgressMonitor monitor) throws Exception {
				Database db = instanceManager.getApiFactoryFromPath(integrateInstanceName)
					.map(factory -> factory.getDatabaseApi().saveDatabase(database))
					.orElse(null);

				if(db != null) {
					return true;
				}
				
				return false;
			}

			// Lets the base handler report the failure, then turns it into a false result instead
			// of propagating it.
			@Override
			public Boolean handleException(IProgressMonitor monitor, Throwable jobException) {
				super.handleException(monitor, jobException);
				return false;
			}
		};
		
		CoderUIJobRunner.getInstance().runUIJob(String.format("Saving database '%s'", database.name()),
				null, job, sync);
		
		// The job result is read only in sync mode, where Boolean.TRUE.equals also maps a null
		// result to false; in async mode true is returned without looking at the result.
		if(sync) {
			return Boolean.TRUE.equals(job.getResult());
		}
		
		return true;
	}
	
	@Override
	public void removeDatabase(String integrateInstanceName, String databaseName) {
		deleteDatabase(integrateInstanceName, databaseName, true);
	}
	
	@Override
	public void removeDatabaseAsync(String integrateInstanceName, String databaseName) {
		deleteDatabase(integrateInstanceName, databaseName, false);
	}
	
	// The cache is not updated here; databaseCache only drops an entry in handleEvent on a DELETED
	// event.
	private void deleteDatabase(String integrateInstanceName, String databaseName, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(String.format("Removing Database '%s'", databaseName),
				null, AbstractCoderJob.createSimpleJob(monitor -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName).ifPresent(
							factory -> factory.getDatabaseApi().deleteDatabase(databaseName));
				}), sync);
	}
	
	@Override
	public boolean testConnection(String integrateInstanceName, Database database) {
		return testConnection(integrateInstanceName, database, true, null);
	}
	
	@Override
	public void testConnectionAsync(String integrateInstanceName, Database database, Consumer<Boolean> callback) {
		testConnection(integrateInstanceName, database, false, callback);
	}
	
	// The blocking variant passes a null callback and relies on the returned value; async callers
	// always get true and learn the outcome through the callback in jobCompleted.
	private boolean testConnection(String integrateInstanceName, Database database, boolean sync, Consumer<Boolean> callback) {
		TestDatabaseConnectionJob job = new TestDatabaseConnectionJob(integrateInstanceName, database, callback);
		CoderUIJobRunner.getInstance().runUIJob(String.format("Testing '%s' Database connection", database.name()),
				null, job, sync);
		
		if(sync) {
			return Boolean.TRUE.equals(job.getResult());
		}
		
		return true;
	}
	
	@Override
	public List<Driver> getDrivers(String integrateInstanceName) {
		return driversCache.getOrDefault(integrateInstanceName, Collections.emptyList());
	}

	@Override
	public void handleEvent(Event event) {
		
		Object data = event.getProperty("data");
		
		// A DELETED event trims the cache in place on this thread; any other event kind re-fetches
		// both caches for that one instance in a background job. Either way the changed event
		// names the instance and the database.
		if("coder/integrate/database".equals(event.getTopic())) {
			// The cast assumes the data property was built by DatabaseEventHandler.
			CoderIntegrateEvent<DatabaseEvent> databaseEvent = (CoderIntegrateEvent<DatabaseEvent>) data;
			String instanceName = databaseEvent.getInstance().getName();
			Database database = databaseEvent.getEvent().database();
			
			if(DatabaseEvent.Event.DELETED.equals(databaseEvent.getEvent().event())) {
				removeCacheDatabase(instanceName, database.name());
				eventBroker.postEvent(
						new Event("coder/integrate/database/changed", ImmutableMap.of(
								"projectName", instanceName,
								"databaseName", database.name())));
			} else {
				// The changed event is posted only after the re-fetch, so listeners that read the
				// cache on receiving it see the new lists.
				CoderJobRunner.getInstance().runJob(MSG_CACHING, AbstractCoderJob.createSimpleJob(monitor -> {
					List<String> instances = Collections.singletonList(instanceName);
					cacheDatabases(instances);
					cacheDrivers(instances);
					
					eventBroker.postEvent(
							new Event("coder/integrate/database/changed", ImmutableMap.of(
									"projectName", instanceName,
									"databaseName", database.name())));
				}));
			}
		} else if("coder/integrate/database/refresh".equals(event.getTopic()) && event.containsProperty("projectName")) {
			String instanceName = (String) event.getProperty("projectName");
			CoderJobRunner.getInstance().runJob(MSG_CACHING, AbstractCoderJob.createSimpleJob(monitor -> {
				List<String> instances = Collections.singletonList(instanceName);
				cacheDatabases(instances);
				cacheDrivers(instances);
				
				eventBroker.postEvent(
						new Event("coder/integrate/database/changed", ImmutableMap.of(
								"projectName", instanceName)));
			}));
		}
	}

	@Override
	public void handleChanges(IntegrateInstanceChangedEvent event) {
		// Disconnected and removed instances are dropped from databaseCache synchronously, so
		// getDatabases returns empty for them at once.
		Iterables.concat(event.getDisconnected(), event.getRemoved()).forEach(instance -> {
			databaseCache.remove(instance.getName());
		});
		
		// The job is skipped only when both the added and the connected lists are empty; otherwise
		// all of them are fetched in one job.
		if(!(event.getAdded().isEmpty() && event.getConnected().isEmpty())) {
			CoderJobRunner.getInstance().runJob(MSG_CACHING, AbstractCoderJob.createSimpleJob(monitor -> {
				List<String> instances = Stream.of(event.getAdded(), event.getConnected())
						.flatMap(Collection::stream)
						.map(IntegrateInstance::getName)
						.collect(Collectors.toList());
				
				cacheDatabases(instances);
				cacheDrivers(instances);
			}));
		}
	}
	
	private void removeCacheDatabase(String instanceName, String databaseName) {
		// Mutates the cached list in place; this works because retrieveDatabases stores a
		// CopyOnWriteArrayList copy, so readers iterating it keep their snapshot.
		Optional.ofNullable(databaseCache.get(instanceName)).ifPresent(databases -> {
			// Removes every entry with that name, not just the first; a missing instance entry is
			// a no-op.
			databases.removeIf(db -> databaseName.equals(db.name()));
		});
	}
	
	// put replaces the whole list, so a re-fetch also discards any earlier in-place removal.
	private void cacheDatabases(List<String> integrateInstanceNames) {
		for(String integrateInstanceName : integrateInstanceNames) {
			databaseCache.put(integrateInstanceName, retrieveDatabases(integrateInstanceName));
		}
	}
	
	// Instances are fetched one after another on the calling job's thread.
	private void cacheDrivers(List<String> integrateInstanceNames) {
		for(String integrateInstanceName : integrateInstanceNames) {
			driversCache.put(integrateInstanceName, retrieveDrivers(integrateInstanceName));
		}
	}
	
	private List<Database> retrieveDatabases(String integrateInstanceName) {
		try {
			// Copied into a CopyOnWriteArrayList so removeCacheDatabase can call removeIf on it.
			return new CopyOnWriteArrayList<>(instanceManager.getApiFactoryFromPath(integrateInstanceName)
					.map(factory -> factory.getDatabaseApi().getDatabases())
					.orElse(Collections.emptyList()));
		} catch(Exception e) {
			// A failure is cached as an empty list rather than aborting the loop in
			// cacheDatabases, so the other instances in the batch still get fetched.
			return Collections.emptyList();
		}
	}
	
	private List<Driver> retrieveDrivers(String integrateInstanceName) {
		try {
			// Unlike retrieveDatabases, the list from the API is stored as returned, without
			// wrapping it in a new list.
			return instanceManager.getApiFactoryFromPath(integrateInstanceName)
					.map(factory -> factory.getDatabaseApi().getDrivers())
					.orElse(Collections.emptyList());
		} catch(Exception e) {
			return Collections.emptyList();
		}
	}
	
	// Blocks the job thread on the API's asynchronous connection test; success means the future
	// completed normally, and the future is kept so cancellation can reach it.
	private class TestDatabaseConnectionJob extends AbstractCoderJob<Boolean> {

		/**
		 * volatile because jobCancelled may read it from a different thread than the one where
		 * executeJob assigns it.
		 */
		private volatile CompletableFuture<Void> future;
		private String integrateInstanceName;
		private Database database;
		private Consumer<Boolean> callback;
		
		public TestDatabaseConnectionJob(String integrateInstanceName, Database database, Consumer<Boolean> callback) {
			this.integrateInstanceName = integrateInstanceName;
			this.database = database;
			this.callback = callback;
		}
		
		@Override
		public Boolean executeJob(IProgressMonitor monitor) throws Exception {
			
			Optional<IntegrateApiFactory> integrateApiFactory = instanceManager.getApiFactoryFromPath(integrateInstanceName);
			
			if(!integrateApiFactory.isPresent()) {
				return false;
			}
			
			future = integrateApiFactory.get().getDatabaseApi().testConnectionAsync(database);
			
			// A failed test makes get throw an ExecutionException wrapping the real cause, which
			// handleException unwraps.
			future.get();
			
			return true;
		}
		
		@Override
		public Boolean handleException(IProgressMonitor monitor, Throwable jobException) {
			// Unwraps one cause level so the status shows the underlying failure rather than the
			// wrapper; StatusManager.BLOCK shows it in a modal dialog.
			MultiStatus status = ExceptionUtil.createMultiStatus(null, jobException.getCause() != null ? 
					jobException.getCause() : jobException);
			StatusManager.getManager().handle(status, StatusManager.BLOCK);
			return false;
		}
		
		/**
		 * The callback receives whatever result the job ended with, including false from a missing
		 * factory or from handleException.
		 */
		@Override
		public void jobCompleted(IProgressMonitor monitor, Boolean jobResult) {
			super.jobCompleted(monitor, jobResult);
			
			if(callback != null) {
				callback.accept(jobResult);
			}
		}
		
		@Override
		public void jobCancelled(IProgressMonitor monitor) {
			super.jobCancelled(monitor);
			
			// cancel completes the future with a CancellationException, which unblocks the get in
			// executeJob; if executeJob has not assigned the future yet, there is nothing to
			// cancel.
			if(future != null) {
				future.cancel(true);
			}
		}
	}
}
