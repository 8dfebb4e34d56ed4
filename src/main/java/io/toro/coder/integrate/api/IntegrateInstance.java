package io.toro.coder.integrate.api;

/** An Integrate server instance that the IDE knows of. */
public interface IntegrateInstance {

	/**
	 * The name is also the path that getApiFactoryFromPath takes.
	 */
	String getName();

	boolean isConnected();
}
