package com.brisalio.util;

/**
 * Base64 decoding, handed on to the platform's decoder.
 */
public abstract class Base64 {

    /**
     * @throws IllegalArgumentException when the text is not valid Base64.
     */
    public static byte[] decode(String text) {
        // DEFAULT expects the standard alphabet with "+" and "/", not the URL-safe one.
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
