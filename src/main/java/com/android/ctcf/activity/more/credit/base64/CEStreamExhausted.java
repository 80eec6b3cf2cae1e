package com.android.ctcf.activity.more.credit.base64;

import java.io.IOException;

/**
 * Signals that a Base64 exception has occurred. This class including
 * and extending some dependent classes.
 *
 *
 */
public class CEStreamExhausted extends IOException {
    /**
     * Constructs a <code>CEStreamExhausted</code> with no detail
     * message. A detail message is a String that describes this
     * particular exception.
     */
    public CEStreamExhausted() {
        // Carries no detail message, so getMessage() returns null; the type alone tells callers
        // what happened.
        super();
    }
}
