/*
 * Stand-in for an event that an Integrate server sends to its clients.
 */
package io.toro.integrate.core.event;

public interface IntegrateEvent {
}
