package com.galdaro.visor.exceptions;

/** A nine-patch image whose chunk is not valid, neither in its level nor in the app's resources. */
public class Invalid9PatchFileException extends RuntimeException {

    private Invalid9PatchFileException(String message) {
        super(message);
    }

    public static Invalid9PatchFileException forImage(String imageName) {
        return new Invalid9PatchFileException("Invalid nine-patch chunk in image " + imageName);
    }
}
