package io.toro.coder.database.api;

import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.Driver;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Keeps the databases of the Integrate instances for the rest of the IDE, and starts, stops,
 * restarts, saves, removes and tests them. The plain methods wait for the server; the Async ones
 * return at once.
 */
public interface IntegrateDatabaseManager {

	/** The core databases an Integrate instance keeps for itself. */
	Set<String> RESERVED_DATABASES = Set.of("core", "tracker");

	/**
	 * Matching is exact and case-sensitive, so "Core" is not reserved; a null name throws, since
	 * Set.of sets reject null lookups.
	 */
	static boolean isReserved(String databaseName) {
		return RESERVED_DATABASES.contains(databaseName);
	}

	/**
	 * The test expects an empty list for a disconnected instance.
	 */
	List<Database> getDatabases(String integrateInstanceName);

	Optional<Database> getDatabase(String integrateInstanceName, String databaseName);

	void startDatabase(String integrateInstanceName, Database database);

	void startDatabaseAsync(String integrateInstanceName, Database database);

	void stopDatabase(String integrateInstanceName, Database database);

	void stopDatabaseAsync(String integrateInstanceName, Database database);

	void restartDatabase(String integrateInstanceName, Database database);

	void restartDatabaseAsync(String integrateInstanceName, Database database);

	/**
	 * The test expects false for an instance name that has no API.
	 */
	boolean saveDatabase(String integrateInstanceName, Database database);

	void saveDatabaseAsync(String integrateInstanceName, Database database);

	void removeDatabase(String integrateInstanceName, String databaseName);

	void removeDatabaseAsync(String integrateInstanceName, String databaseName);

	/**
	 * False when the database is not running or the job is cancelled; the test expects a failure
	 * to also be reported through the status manager.
	 */
	boolean testConnection(String integrateInstanceName, Database database);

	void testConnectionAsync(String integrateInstanceName, Database database, Consumer<Boolean> callback);

	List<Driver> getDrivers(String integrateInstanceName);
}
