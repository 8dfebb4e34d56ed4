/*
 * Receives every change event that the store it is added to fires.
 */
package io.toro.coder.integrate.api;

public interface IntegrateInstanceListener {

	void handleChanges(IntegrateInstanceChangedEvent event);
}
