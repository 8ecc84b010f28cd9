// Stand-in for the Facebook Android SDK 3 FacebookRequestError: the error a Graph Request answers
// with (no open session, or a path the offline stand-in does not serve).
package com.facebook;

public class FacebookRequestError {

    private final String errorMessage;

    /**
     * Keeps only a message, unlike the SDK class, which also carries an error code, type and HTTP
     * status.
     */
    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + errorMessage;
    }
}
