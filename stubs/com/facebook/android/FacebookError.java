// Stand-in for the Facebook Android SDK's com.facebook.android.FacebookError: an unchecked error
// of the Facebook client (the offline stand-in never throws it).
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The SDK's class also carries an error type and code; only the message is kept here.
     */
    public FacebookError(String message) {
        super(message);
    }
}
