/*
 * Defines the two session roles, USER and MANAGER, as an enum.
 */
package it.veltalix.charlieqr.data;

/**
 * Roles of a session: a customer (USER) or the staff of a place (MANAGER).
 */
public final class Roles {
	public enum Role { USER, MANAGER }
}
