package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which these machines lack.
 */
public class FREInvalidObjectException extends Exception {
    public FREInvalidObjectException(String message) {
        super(message);
    }
}
