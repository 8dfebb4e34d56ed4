/*
 * Stand-in for the Integrate server's client API: each factory holds one small in-memory server.
 */
package io.toro.integrate.core;

import io.toro.integrate.core.database.DatabaseApi;
import io.toro.integrate.core.event.IntegrateEvent;

import java.util.function.Consumer;

public class IntegrateApiFactory {

	private final DatabaseApi databaseApi;

	/** The listener is handed each event of the server. */
	public IntegrateApiFactory(Consumer<IntegrateEvent> listener) {
		databaseApi = new DatabaseApi(listener);
	}

	public DatabaseApi getDatabaseApi() {
		return databaseApi;
	}
}
