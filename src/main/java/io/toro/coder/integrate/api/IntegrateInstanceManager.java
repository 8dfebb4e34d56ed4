package io.toro.coder.integrate.api;

import io.toro.integrate.core.IntegrateApiFactory;

import java.util.Optional;

/** The IDE's service for its Integrate instances; the IDE that loads the plug-in hands it in. */
public interface IntegrateInstanceManager {

	/**
	 * The store that lists the instances whose names getApiFactoryFromPath takes.
	 */
	IntegrateInstanceStore getIntegrateInstanceStore();

	/** The API of the instance at the given path (its name), if one can be reached. */
	Optional<IntegrateApiFactory> getApiFactoryFromPath(String path);
}
