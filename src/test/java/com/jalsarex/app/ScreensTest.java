/*
 * Robolectric tests for the block screen, the StartVideo screen and the JalsaRex application
 * class, each run against a GameServer that ServerTest starts fresh for every test. The
 * block-screen test writes a 37×11 PNG, has the server's status answer point at it along with a
 * store link, and lets HttpRequest.checkGameStatus take that answer in before BlockAppActivity is
 * built. It then checks the link text, the Picasso-loaded banner, the link's browser intent and
 * the close button. The other tests only check that the application class has set up Paper and
 * ACRA before any screen runs.
 */
package com.jalsarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsarex.app.utils.HttpRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import io.paperdb.Paper;

import org.acra.ACRA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BlockAppActivity, StartVideo and the application class. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ServerTest {

    @Test
    public void blockScreenShowsTheStoredBannerAndStoreLinkAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File banner = new File(app.getCacheDir(), "banner.png");
        // The odd 37-pixel width lets the wait below recognise this exact banner once Picasso has
        // decoded it.
        ImageIO.write(new BufferedImage(37, 11, BufferedImage.TYPE_INT_RGB), "png", banner);
        // The banner is a local file URI, so Picasso loads it without the network; checkGameStatus
        // must answer true here, since the screen built next shows what that check received.
        server.setUpdate(true, banner.toURI().toString(), "https://store.example/jalsarex");
        assertTrue(HttpRequest.checkGameStatus(app));

        BlockAppActivity block = Robolectric.buildActivity(BlockAppActivity.class).setup().get();
        assertEquals("https://store.example/jalsarex",
                ((TextView) block.findViewById(R.id.playStoreLink_TV)).getText().toString());
        ImageView image = block.findViewById(R.id.bannerImage_IV);
        // Each poll advances the main clock by 50 ms on top of waitUntil's own idle; only a bitmap
        // 37 pixels wide counts as the written banner.
        TestSupport.waitUntil(() -> {
            // Picasso's dispatcher batches a completion for a while: advance the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Drawable d = image.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                    && ((BitmapDrawable) d).getBitmap().getWidth() == 37;
        });
        block.findViewById(R.id.playStoreLink_TV).performClick();
        // Clicking the link must start an activity whose data is exactly the store URL received
        // from the server.
        assertEquals("https://store.example/jalsarex", shadowOf(block).getNextStartedActivity().getDataString());
        block.findViewById(R.id.close_BTN).performClick();
        assertTrue(block.isFinishing());
    }

    @Test
    public void startVideoJumpCloses() {
        StartVideo video = Robolectric.buildActivity(StartVideo.class).setup().get();
        video.findViewById(R.id.startVideoJump).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void theApplicationClassReadiesPaperBeforeTheFirstScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JalsaRex);
        // Destroying the book removes anything checkGameStatus could have stored, so the screen
        // below runs only on what the application class prepared.
        Paper.book().destroy();
        BlockAppActivity block = Robolectric.buildActivity(BlockAppActivity.class).setup().get();
        assertEquals("Scarica la nuova versione",
                ((TextView) block.findViewById(R.id.playStoreLink_TV)).getText().toString());
    }

    @Test
    public void theApplicationClassStartsTheCrashReporter() {
        assertTrue(ACRA.getErrorReporter() != null); // throws before ACRA.init
    }
}
