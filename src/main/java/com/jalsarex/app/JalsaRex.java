/*
 * Application entry point that starts crash reporting and initialises Paper storage once per
 * process, before any activity reads it.
 */
package com.jalsarex.app;

import android.app.Application;

import io.paperdb.Paper;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        mailTo = "supporto@crashreports.example"
        )
public class JalsaRex extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);

        Paper.init(getApplicationContext());

    }
}
