package com.calterex.mesh;

/**
 * Thrown when an association cannot be started.
 */
public class AssociationFailedException extends Exception {
	public AssociationFailedException(String message) {
		super(message);
	}
}
