package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.event.IntegrateEvent;

/** An Integrate server event together with the instance that sent it. */
public class CoderIntegrateEvent<T extends IntegrateEvent> {

	private final IntegrateInstance instance;
	private final T event;

	/**
	 * The test sends this pair as the data property of an event on the database topic.
	 */
	public CoderIntegrateEvent(IntegrateInstance instance, T event) {
		this.instance = instance;
		this.event = event;
	}

	public IntegrateInstance getInstance() {
		return instance;
	}

	public T getEvent() {
		return event;
	}
}
