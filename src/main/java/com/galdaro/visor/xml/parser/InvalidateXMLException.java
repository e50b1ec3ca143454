package com.galdaro.visor.xml.parser;

/**
 * Thrown while parsing a kiosk XML that requires a newer version of the app (andrversion).
 * Unchecked, because it is thrown from inside SAX element listeners.
 */
public class InvalidateXMLException extends RuntimeException {

	private static final long serialVersionUID = 2861620153826347761L;

	public InvalidateXMLException(String message) {
		super(message);
	}
}
