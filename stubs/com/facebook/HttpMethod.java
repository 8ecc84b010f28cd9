// Stand-in for the Facebook Android SDK 3 HttpMethod: the verb of a Graph Request.
package com.facebook;

public enum HttpMethod {
    GET,
    /**
     * No DELETE, unlike the SDK's HttpMethod.
     */
    POST
}
