package com.bravano.vvportal.exception;

/**
 * A stored media file could not be decrypted.
 */
public class DecryptException extends Exception {
    public DecryptException(String message) {
        super(message);
    }
}
