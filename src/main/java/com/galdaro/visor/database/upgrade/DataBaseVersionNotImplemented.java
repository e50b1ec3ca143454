/*
 * Unchecked exception that only carries the message it is built with.
 */
package com.galdaro.visor.database.upgrade;

public class DataBaseVersionNotImplemented extends RuntimeException {
    public DataBaseVersionNotImplemented(String message) {
        super(message);
    }
}
