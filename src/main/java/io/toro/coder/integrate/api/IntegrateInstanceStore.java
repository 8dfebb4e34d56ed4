/*
 * Lists the known instances and lets listeners be added to, or removed from, those told of each
 * change.
 */
package io.toro.coder.integrate.api;

import java.util.Collection;

public interface IntegrateInstanceStore {

	Collection<IntegrateInstance> getInstances();

	void addIntegrateInstanceListener(IntegrateInstanceListener listener);

	void removeIntegrateInstanceListener(IntegrateInstanceListener listener);
}
