/*
 * Stand-in for the Integrate server's database API: an in-memory server keeping saved databases by
 * name and which of them run, handing each change to the listener as a DatabaseEvent.
 */
package io.toro.integrate.core.database;

import io.toro.integrate.core.event.DatabaseEvent;
import io.toro.integrate.core.event.IntegrateEvent;

import java.sql.DriverManager;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

public class DatabaseApi {

	private final Map<String, Database> databases = new ConcurrentSkipListMap<>();
	private final Set<String> running = ConcurrentHashMap.newKeySet();
	private final Consumer<IntegrateEvent> listener;

	public DatabaseApi(Consumer<IntegrateEvent> listener) {
		this.listener = listener;
	}

	public List<Database> getDatabases() {
		return List.copyOf(databases.values());
	}

	public List<Driver> getDrivers() {
		return Collections.list(DriverManager.getDrivers()).stream()
				.map(driver -> new Driver(driver.getClass().getName()))
				.toList();
	}

	public Database saveDatabase(Database database) {
		databases.put(database.name(), database);
		return fire(DatabaseEvent.Event.SAVED, database);
	}

	public void startDatabase(String name) {
		Database database = find(name);
		running.add(name);
		fire(DatabaseEvent.Event.STARTED, database);
	}

	public void stopDatabase(String name) {
		Database database = find(name);
		running.remove(name);
		fire(DatabaseEvent.Event.STOPPED, database);
	}

	public void deleteDatabase(String name) {
		Database database = find(name);
		databases.remove(name);
		running.remove(name);
		fire(DatabaseEvent.Event.DELETED, database);
	}

	public CompletableFuture<Void> testConnectionAsync(Database database) {
		return CompletableFuture.runAsync(() -> {
			if(!running.contains(find(database.name()).name())) {
				throw new IllegalStateException("Database '" + database.name() + "' is not running");
			}
		});
	}

	private Database find(String name) {
		Database database = databases.get(name);
		if(database == null) {
			throw new IllegalArgumentException("No database named '" + name + "'");
		}
		return database;
	}

	private Database fire(DatabaseEvent.Event event, Database database) {
		listener.accept(new DatabaseEvent(event, database));
		return database;
	}
}
