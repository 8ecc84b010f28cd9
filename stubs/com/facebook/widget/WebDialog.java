// Stand-in for the Facebook Android SDK 3 WebDialog (app requests): a plain Dialog that shows the
// request it was built with (the "message" first, then the other Bundle fields as "key: value").
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.Session;

import java.util.TreeSet;

public class WebDialog extends Dialog {

    private WebDialog(Context context, Bundle parameters) {
        super(context);
        setTitle("Facebook request");
        StringBuilder text = new StringBuilder();
        if (parameters != null) {
            if (parameters.getString("message") != null) {
                text.append(parameters.getString("message"));
            }
            for (String key : new TreeSet<String>(parameters.keySet())) {
                if (key.equals("message")) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(key).append(": ").append(parameters.get(key));
            }
        }
        TextView view = new TextView(context);
        view.setPadding(32, 32, 32, 32);
        view.setText(text.toString());
        setContentView(view);
        setCanceledOnTouchOutside(true);
    }

    /** Builds the dialog for an app request to the ids in the "to" parameter. */
    public static class RequestsDialogBuilder {

        private final Context context;
        private final Bundle parameters;

        /**
         * The session is not used; the SDK's builder needs an open session and loads Facebook's
         * request dialog in a WebView.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.parameters = parameters;
        }

        public WebDialog build() {
            return new WebDialog(context, parameters);
        }
    }
}
