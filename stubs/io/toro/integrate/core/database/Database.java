/*
 * Stand-in for the Integrate server's database, as its client API hands it out.
 */
package io.toro.integrate.core.database;

public record Database(String name) {
}
