/*
 * Checked exception type that carries only a message string.
 */
package com.talradex.worldsecure.exception;

public class WorldSecureException extends Exception{
	static final long serialVersionUID = 1L;
	public WorldSecureException(String message) {
		super(message);
	}
}
