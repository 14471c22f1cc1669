/*
 * A checked exception that carries only a message.
 */
package com.evnotec.yqbsdk;

public class ParameterNullException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParameterNullException(String message) {
		super(message);
	}
}
