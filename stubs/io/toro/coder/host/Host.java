/*
 * The example host: does for this plug-in what the IDE and its OSGi runtime do, and no more. It keeps
 * the Integrate instances (each with an in-memory server), is their instance manager and store and
 * the EventAdmin, creates both components as SCR does, and runs typed commands from standard input.
 */
package io.toro.coder.host;

import io.toro.coder.database.core.DatabaseEventHandler;
import io.toro.coder.database.core.IntegrateDatabaseManagerImpl;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.database.Database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class Host implements IntegrateInstanceManager, IntegrateInstanceStore, EventAdmin {

	private static final String USAGE = "commands: list|drivers|refresh I, get|save|start|stop|restart|remove|test I D,"
			+ " connect|disconnect|forget I, quit";

	private final Map<String, Instance> instances = new ConcurrentSkipListMap<>();
	private final List<IntegrateInstanceListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<EventHandler, List<String>> eventHandlers = new ConcurrentHashMap<>();
	private final List<CoderEventHandler> coderEventHandlers = new CopyOnWriteArrayList<>();
	private final ExecutorService eventThread = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "EventAdmin");
		thread.setDaemon(true);
		return thread;
	});
	private IntegrateDatabaseManagerImpl manager;

	/** The named instances, each connected. */
	public Host(String... instanceNames) {
		for(String name : instanceNames) {
			instances.put(name, new Instance(name));
		}
	}

	public static void main(String[] args) throws Exception {
		Host host = new Host(args);
		host.register(event -> System.out.println("changed " + event.getProperty("projectName") + " "
				+ Objects.toString(event.getProperty("databaseName"), "")), "coder/integrate/database/changed");
		host.start();
		System.out.println(USAGE);
		host.read(new BufferedReader(new InputStreamReader(System.in)));
	}

	/** Creates both components as SCR does: references set, init called, the manager registered. */
	public IntegrateDatabaseManagerImpl start() throws IllegalAccessException {
		manager = inject(new IntegrateDatabaseManagerImpl());
		manager.init();
		register(manager, "coder/integrate/database", "coder/integrate/database/*");
		coderEventHandlers.add(inject(new DatabaseEventHandler()));
		return manager;
	}

	/**
	 * Sets each field declared in the component's own class whose type the host implements,
	 * whatever its annotations, and no inherited field; SCR instead sets or binds only the
	 * references named in the component's description.
	 */
	private <T> T inject(T component) throws IllegalAccessException {
		for(Field field : component.getClass().getDeclaredFields()) {
			if(field.getType().isInstance(this)) {
				field.setAccessible(true);
				field.set(component, this);
			}
		}
		return component;
	}

	/** Runs one command a line until quit or the end of input, then deactivates the manager. */
	public void read(BufferedReader in) throws IOException {
		for(String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			String[] words = line.trim().split("\\s+");
			try {
				switch(words[0]) {
					case "" -> { }
					case "list" -> System.out.println(manager.getDatabases(words[1]));
					case "drivers" -> System.out.println(manager.getDrivers(words[1]));
					case "refresh" -> postEvent(new Event("coder/integrate/database/refresh", Map.of("projectName", words[1])));
					case "get" -> System.out.println(manager.getDatabase(words[1], words[2]));
					case "save" -> System.out.println(manager.saveDatabase(words[1], new Database(words[2])));
					case "start" -> manager.startDatabase(words[1], new Database(words[2]));
					case "stop" -> manager.stopDatabase(words[1], new Database(words[2]));
					case "restart" -> manager.restartDatabase(words[1], new Database(words[2]));
					case "remove" -> manager.removeDatabase(words[1], words[2]);
					case "test" -> System.out.println(manager.testConnection(words[1], new Database(words[2])));
					case "connect" -> connect(words[1]);
					case "disconnect" -> disconnect(words[1]);
					case "forget" -> forget(words[1]);
					default -> System.out.println(USAGE);
				}
			} catch(RuntimeException e) {
				System.out.println("error: " + e);
			}
		}
		manager.dispose();
	}

	/** Adds the instance, or connects it again. */
	public void connect(String name) {
		Instance instance = instances.get(name);
		if(instance == null) {
			instances.put(name, instance = new Instance(name));
			fireChanges(instance, null, null, null);
		} else {
			instance.connected = true;
			fireChanges(null, null, instance, null);
		}
	}

	public void disconnect(String name) {
		Instance instance = instance(name);
		instance.connected = false;
		fireChanges(null, null, null, instance);
	}

	public void forget(String name) {
		fireChanges(null, instances.remove(instance(name).getName()), null, null);
	}

	private Instance instance(String name) {
		return Optional.ofNullable(instances.get(name))
				.orElseThrow(() -> new IllegalArgumentException("No instance named '" + name + "'"));
	}

	private void fireChanges(Instance added, Instance removed, Instance connected, Instance disconnected) {
		IntegrateInstanceChangedEvent event = new IntegrateInstanceChangedEvent(Stream.<IntegrateInstance>ofNullable(added).toList(),
				Stream.<IntegrateInstance>ofNullable(removed).toList(), Stream.<IntegrateInstance>ofNullable(connected).toList(),
				Stream.<IntegrateInstance>ofNullable(disconnected).toList());
		listeners.forEach(listener -> listener.handleChanges(event));
	}

	@Override
	public IntegrateInstanceStore getIntegrateInstanceStore() {
		return this;
	}

	@Override
	public Optional<IntegrateApiFactory> getApiFactoryFromPath(String path) {
		return Optional.ofNullable(instances.get(path)).map(instance -> instance.factory);
	}

	@Override
	public Collection<IntegrateInstance> getInstances() {
		return List.copyOf(instances.values());
	}

	@Override
	public void addIntegrateInstanceListener(IntegrateInstanceListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeIntegrateInstanceListener(IntegrateInstanceListener listener) {
		listeners.remove(listener);
	}

	/** Registers the handler for topics that are exact or end in a wildcard, as its event.topics say. */
	public void register(EventHandler handler, String... topics) {
		eventHandlers.put(handler, List.of(topics));
	}

	@Override
	public void postEvent(Event event) {
		eventThread.execute(() -> sendEvent(event));
	}

	@Override
	public void sendEvent(Event event) {
		eventHandlers.forEach((handler, topics) -> {
			if(topics.stream().anyMatch(topic -> topic.equals(event.getTopic())
					|| topic.endsWith("/*") && event.getTopic().startsWith(topic.substring(0, topic.length() - 1)))) {
				try {
					handler.handleEvent(event);
				} catch(RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private class Instance implements IntegrateInstance {

		private final String name;
		private volatile boolean connected = true;
		private final IntegrateApiFactory factory = new IntegrateApiFactory(event -> coderEventHandlers.stream()
				.filter(handler -> handler.support(event))
				.forEach(handler -> handler.handle(this, event)));

		Instance(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isConnected() {
			return connected;
		}
	}
}
