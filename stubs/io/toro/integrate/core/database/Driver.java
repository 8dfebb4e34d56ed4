/*
 * Stand-in for a JDBC driver that an Integrate server offers, named by its class.
 */
package io.toro.integrate.core.database;

public record Driver(String name) {
}
