// Stand-in for the Facebook Android SDK 3 SessionState: the life-cycle states of a Session
// in the offline sign-in stand-in (see Session).
package com.facebook;

public enum SessionState {
    /** No sign-in has happened yet. */
    CREATED,
    /** Signed in: Graph requests answer from the signed-in account. */
    OPENED,
    /** The sign-in screen came back without an account. */
    CLOSED_LOGIN_FAILED,
    /** Signed out (closeAndClearTokenInformation). */
    CLOSED;

    /**
     * The SDK's isOpened is also true for OPENED_TOKEN_UPDATED, a state this enum does not have.
     */
    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED || this == CLOSED_LOGIN_FAILED;
    }
}
