/*
 * Bridges Integrate database events onto the OSGi EventAdmin bus: support accepts only
 * DatabaseEvent instances, and handle wraps the instance and event in a CoderIntegrateEvent posted
 * under topic coder/integrate/database, where IntegrateDatabaseManagerImpl.handleEvent reads it
 * from the "data" property.
 */
package io.toro.coder.database.core;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.event.DatabaseEvent;
import io.toro.integrate.core.event.IntegrateEvent;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class DatabaseEventHandler implements CoderEventHandler {

	@Reference
	private EventAdmin eventAdmin;
	
	@Override
	public boolean support(IntegrateEvent event) {
		return event instanceof DatabaseEvent;
	}

	@Override
	public void handle(IntegrateInstance integrateInstance, IntegrateEvent event) {
		// postEvent delivers asynchronously, and the cast relies on support having returned true
		// for this event.
		eventAdmin.postEvent(new Event("coder/integrate/database", ImmutableMap.of("data", 
				new CoderIntegrateEvent<DatabaseEvent>(integrateInstance, (DatabaseEvent) event))));
	}

}
