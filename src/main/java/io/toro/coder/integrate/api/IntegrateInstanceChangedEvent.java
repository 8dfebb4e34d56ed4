/*
 * Carries the four groups of instances that one change of the store affected, for the listeners it
 * is handed to. The constructor keeps each collection it is given without copying, so every getter
 * returns that same object, and what the sender later does to it shows through.
 */
package io.toro.coder.integrate.api;

import java.util.Collection;

/** The instances that one change of the instance store added, removed, connected and disconnected. */
public class IntegrateInstanceChangedEvent {

	private final Collection<IntegrateInstance> added;
	private final Collection<IntegrateInstance> removed;
	private final Collection<IntegrateInstance> connected;
	private final Collection<IntegrateInstance> disconnected;

	public IntegrateInstanceChangedEvent(Collection<IntegrateInstance> added, Collection<IntegrateInstance> removed,
			Collection<IntegrateInstance> connected, Collection<IntegrateInstance> disconnected) {
		this.added = added;
		this.removed = removed;
		this.connected = connected;
		this.disconnected = disconnected;
	}

	public Collection<IntegrateInstance> getAdded() {
		return added;
	}

	public Collection<IntegrateInstance> getRemoved() {
		return removed;
	}

	public Collection<IntegrateInstance> getConnected() {
		return connected;
	}

	public Collection<IntegrateInstance> getDisconnected() {
		return disconnected;
	}
}
