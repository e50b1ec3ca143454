package com.galdaro.visor.views.pageitems;

/**
 * A file or image that a page item needs is missing.
 */
public class ResourceNotFoundException extends RuntimeException {

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
