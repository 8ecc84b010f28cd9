// Stand-in for the Facebook Android SDK 3 Request: a Graph API call answered offline from the
// account the active Session was opened with. Served: GET "me" (the account's me object), GET
// "me/friends" ({"data": [friends]}), POST "me/feed" ({"id": "<me id>_<n>"}, logged under the
// tag "FacebookStandIn"). Without an open session, or for any other call, the Response carries a
// FacebookRequestError and no graph object.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    /** Told the Response of a request run by a RequestAsyncTask, on the main thread. */
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;
    private final Callback callback;

    public Request(Session session, String graphPath) {
        this(session, graphPath, null, null, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(session, graphPath, parameters, httpMethod, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
                   Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.method = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /** Runs the request on the calling thread and returns its Response. */
    public Response executeAndWait() {
        // The Callback is not run here, only by RequestAsyncTask; the SDK's executeAndWait also
        // runs the request's callback once the response is in.
        if (session == null || !session.isOpened()) {
            return error("An open Session is required");
        }
        String path = graphPath == null ? "" : graphPath;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        try {
            if (method == HttpMethod.GET && path.equals("me")) {
                JSONObject me = session.getMe();
                return new Response(new GraphObject(new JSONObject(me.toString())), null);
            }
            if (method == HttpMethod.GET && path.equals("me/friends")) {
                JSONArray friends = session.getFriends();
                JSONObject answer = new JSONObject();
                answer.put("data", new JSONArray(friends == null ? "[]" : friends.toString()));
                return new Response(new GraphObject(answer), null);
            }
            if (method == HttpMethod.POST && path.equals("me/feed")) {
                String id = session.nextPostId();
                Log.i("FacebookStandIn", "POST me/feed id=" + id + " message="
                        + parameters.getString("message"));
                JSONObject answer = new JSONObject();
                answer.put("id", id);
                return new Response(new GraphObject(answer), null);
            }
        } catch (JSONException e) {
            return error(e.getMessage());
        }
        return error("Unsupported request: " + method + " " + graphPath);
    }

    Callback getCallback() {
        return callback;
    }

    private static Response error(String message) {
        return new Response(null, new FacebookRequestError(message));
    }
}
