package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.event.IntegrateEvent;

/** Takes the Integrate server events that it supports, as the IDE receives them from an instance. */
public interface CoderEventHandler {

	boolean support(IntegrateEvent event);

	/**
	 * Meant only for events for which support returned true.
	 */
	void handle(IntegrateInstance integrateInstance, IntegrateEvent event);
}
