/*
 * Shows the start video layout with a single jump button.
 */
package com.jalsarex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class StartVideo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start_video_layout);

        Button jump = (Button) findViewById(R.id.startVideoJump);

        jump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns control to whichever screen started this activity, so skipping
                // needs no other handling.
                finish();
            }
        });
    }
}
