/*
 * Shows a blocking screen with a banner image and a link text, both taken from Paper storage under
 * "BANNER_URL" and "PLAY_STORE_LINK". Stored values are applied only when present and non-empty,
 * so the layout's defaults remain otherwise. Closing simply finishes the activity.
 */
package com.jalsarex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsarex.app.utils.Utility;
import com.squareup.picasso.Picasso;

import io.paperdb.Paper;

public class BlockAppActivity extends Activity {
    private ImageView bannerImage_IV;
    private Button close_BTN;
    private TextView playStoreLink_TV;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_app);
        playStoreLink_TV = (TextView)findViewById(R.id.playStoreLink_TV);
        // Lets any link spans in the text respond to touches, alongside the click listener set
        // below.
        playStoreLink_TV.setMovementMethod(LinkMovementMethod.getInstance());
        bannerImage_IV = (ImageView)findViewById(R.id.bannerImage_IV);
        close_BTN = (Button)findViewById(R.id.close_BTN);
        close_BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playStoreLink_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is read again at click time rather than taken from the shown text, with
                // "" as the fallback when nothing is stored.
                Uri uri = Uri.parse(String.valueOf(Paper.book().read("PLAY_STORE_LINK", "")));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // The Paper book is read for null and empty before anything is shown, so without a stored
        // value the layout's own image stays.
        if (Paper.book().read("BANNER_URL") != null && !TextUtils.isEmpty((CharSequence)Paper.book().read("BANNER_URL"))) {

            // Picasso loads asynchronously and shows the same banner drawable while loading and if
            // the load fails.
            Picasso.with(this).load((String) Paper.book().read("BANNER_URL")).placeholder(R.drawable.planet_media_banner).error(R.drawable.planet_media_banner).into(bannerImage_IV);
        }
        if (Paper.book().read("PLAY_STORE_LINK") != null && !TextUtils.isEmpty((CharSequence)Paper.book().read("PLAY_STORE_LINK"))) {

          playStoreLink_TV.setText((String) Paper.book().read("PLAY_STORE_LINK"));
        }
    }
}
