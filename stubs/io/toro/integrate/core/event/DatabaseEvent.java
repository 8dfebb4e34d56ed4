/*
 * Stand-in for the Integrate server's event on a change of one of its databases.
 */
package io.toro.integrate.core.event;

import io.toro.integrate.core.database.Database;

public record DatabaseEvent(Event event, Database database) implements IntegrateEvent {

	public enum Event {
		SAVED, STARTED, STOPPED, DELETED
	}
}
