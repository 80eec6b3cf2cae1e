package com.android.ctcf.activity.more.credit.base64;

import java.io.IOException;

/**
 * Signals that an Base64 exception has occurred. This class including
 * and extending some dependent classes.
 *
 *
 */
public class CEFormatException extends java.io.IOException {

    /**
     * Constructs a <code>CEFormatException</code> with the specified
     * detail message. A detail message is a String that describes
     * this particular exception.
     *
     * @param message
     *                  the String that contains a detailed message
     */
    public CEFormatException(String message) {
        // This is a checked IOException, so callers must catch or declare it like other I/O
        // failures.
        super(message);
    }
}
