/*
 * Robolectric tests drive SgpMypageActivity from intents that carry "message" and "image_url"
 * extras, and read the outcome from the latest AlertDialog that ShadowAlertDialog recorded. One
 * test goes through SgpUtility.showNotification and takes the intent saved in the posted
 * notification's content PendingIntent. A local HttpServer serves a PNG so the activity's image
 * fetch has something to download. The other test covers a message with no image, an image URL
 * that cannot be reached, and an intent with no extras at all.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.widget.*;

import com.solrodex.sgp.*;
import com.solrodex.sgp.stub.SgpStart;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.file.*;

@RunWith(RobolectricTestRunner.class)
public class SgpMypageActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so any dialog the activity shows on the way is
     * already recorded when the activity is returned.
     */
    SgpMypageActivity open(Intent intent) {
        return Robolectric.buildActivity(SgpMypageActivity.class, intent).setup().get();
    }

    Intent intent(String message, String imageUrl) {
        return new Intent(app, SgpMypageActivity.class).putExtra("message", message).putExtra("image_url", imageUrl);
    }

    /**
     * Returns the most recent dialog Robolectric saw, or null when none has been shown since the
     * last reset.
     */
    AlertDialog shown() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void notificationOpensTheMessageWithItsFetchedImage() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/top_img.png"));
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // URL is built; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same bytes with status 200 and an exact content length, so the
        // "/news/top_img.png" path only has to be well formed.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news/top_img.png";
            SgpUtility.showNotification(app, "New event", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), url);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification's content intent is a PendingIntent whose shadow keeps the Intent
            // it wraps, which is the intent a tap on the notification would deliver.
            SgpMypageActivity page = open(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
            // Polled rather than asserted at once, since the dialog may show only after the image
            // has been fetched.
            assertTrue(SgpStart.waitFor(() -> shown() != null));
            assertEquals("SGP Game", shadowOf(shown()).getTitle().toString());
            // The message text and the image both live in the dialog's custom view, so they are
            // looked up there by id.
            assertEquals("New event", ((TextView) shadowOf(shown()).getView().findViewById(R.id.sgpImageDlgMessage)).getText().toString());
            assertNotNull(((ImageView) shadowOf(shown()).getView().findViewById(R.id.spgimageDlgImage)).getDrawable());
            // The positive button is expected to finish the page, which is also checked by
            // polling.
            shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(SgpStart.waitFor(page::isFinishing));
        } finally {
            // stop(0) closes the server at once, even when an assertion above has failed.
            server.stop(0);
        }
    }

    @Test
    public void messageShowsAloneWithoutAnImageAndNothingFinishesAtOnce() {
        open(intent("Hello", null));
        assertEquals("Hello", shadowOf(shown()).getMessage().toString());
        // Clearing the recorded dialog keeps the next waitFor from being satisfied by the "Hello"
        // dialog.
        ShadowAlertDialog.reset();
        // Nothing normally listens on port 1 of the loopback address, so the fetch fails and the
        // message is shown as a plain dialog with no custom view.
        open(intent("Lost", "http://127.0.0.1:1/none.png"));
        assertTrue(SgpStart.waitFor(() -> shown() != null));
        assertEquals("Lost", shadowOf(shown()).getMessage().toString());
        assertNull(shadowOf(shown()).getView());
        // With neither extra set, the activity is already finishing when setup returns.
        assertTrue(open(intent(null, null)).isFinishing());
    }
}
