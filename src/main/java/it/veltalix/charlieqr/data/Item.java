/*
 * Common getters for id, name, active flag and a Roles.Role type.
 */
package it.veltalix.charlieqr.data;

public interface Item {
	public abstract int getId();
	public abstract String getName();
	public abstract boolean isActive();
	public abstract Roles.Role getType();
}
