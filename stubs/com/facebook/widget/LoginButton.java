// Stand-in for the Facebook Android SDK 3 LoginButton: a Button that, when clicked, starts the
// sign-in screen (com.facebook.LoginActivity) for result from its Activity with
// LoginActivity.REQUEST_CODE; when the active Session is already open, a click signs out instead
// (closeAndClearTokenInformation).
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.LoginActivity;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<String>();

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** The read permissions the sign-in screen is asked for. */
    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions == null
                ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }

    private void init() {
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                if (session.isOpened()) {
                    // Signs out at once and keeps the same label; the SDK's button asks for
                    // confirmation first and switches its text between log in and log out.
                    session.closeAndClearTokenInformation();
                    return;
                }
                Activity activity = findActivity(getContext());
                if (activity == null) {
                    return;
                }
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra(LoginActivity.EXTRA_PERMISSIONS,
                        readPermissions.toArray(new String[0]));
                activity.startActivityForResult(intent, LoginActivity.REQUEST_CODE);
            }
        });
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
