/*
 * Thrown by MJStreamController for the end of a stream and for wrapped read errors.
 */
package com.obnonor.lib.connection.decoder;

public class DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public DecoderException(String message) {
		super(message);
	}
}
