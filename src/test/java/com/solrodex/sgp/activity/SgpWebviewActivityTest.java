/*
 * Robolectric tests follow SgpWebviewActivity through its start-up flow: title screen, first-play
 * screen, sign-in, and a game page loaded with the terminal id and auth code that a GameServerStub
 * at the configured API URL hands out. SgpStart.describe reduces the activity to a string such as
 * "title screen", "game page <url>", or a screen followed by " | dialog: <message>", so most
 * assertions compare whole strings. The static helpers launch, settle, tap, oauth and press move
 * the activity forward and wait for the wait image to go before the state is read;
 * SgpOauthActivityTest reuses them. Tests change SgpConfig values, server statuses and device
 * state (network, storage, permissions) to reach each branch.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.webkit.WebView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.common.SgpWebView;
import com.solrodex.sgp.stub.GameServerStub;
import com.solrodex.sgp.stub.SgpStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SgpWebviewActivityTest {
    /**
     * The account is passed to prepareDevice in setUp, and it is the account whose user the stub
     * reports after a sign-in.
     */
    static final String ACCOUNT = "player@example.com";
    Application app;
    SgpConfig config;
    GameServerStub server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SgpStart.prepareDevice(app, true, ACCOUNT);
        config = SgpConfig.getInstance(app);
        server = GameServerStub.start(config.getApiUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static ActivityController<SgpWebviewActivity> launch(Intent intent) {
        // setup() only runs the lifecycle up to resumed; settle then waits for the start-up work
        // to remove the wait image.
        ActivityController<SgpWebviewActivity> c = Robolectric.buildActivity(SgpWebviewActivity.class, intent).setup();
        settle(c.get());
        return c;
    }

    /**
     * The wait screen shows sgpWaitImageView, so its absence means the activity has reached a
     * screen that describe can name.
     */
    static void settle(SgpWebviewActivity a) {
        SgpStart.waitFor(() -> a.findViewById(R.id.sgpWaitImageView) == null);
    }

    /**
     * Clicks the view, waits out any wait screen the click opens, and returns the resulting
     * description.
     */
    static String tap(SgpWebviewActivity a, int id) {
        a.findViewById(id).performClick();
        settle(a);
        return SgpStart.describe(a);
    }

    /** A new device: title, touch, then the FFT button of the first-play screen. */
    static ActivityController<SgpWebviewActivity> newPlay() {
        ActivityController<SgpWebviewActivity> c = launch(new Intent());
        touchTitle(c.get());
        tap(c.get(), R.id.sgpFirstBtnFFT);
        return c;
    }

    static void touchTitle(SgpWebviewActivity a) {
        // A single ACTION_DOWN at (1,1), inside the title base, is enough to leave the title
        // screen.
        a.findViewById(R.id.sgpTitleBase).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * One ACTION_DOWN is held while the main looper clock moves two seconds, well past the
     * platform long-press timeout, so a pending long-press callback runs.
     */
    static void longPress(SgpWebviewActivity a) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Builds the suffix that describe appends while a dialog is showing, so an expected string
     * reads as the screen followed by the message.
     */
    static String dialog(SgpWebviewActivity a, int message) {
        return " | dialog: " + a.getString(message);
    }

    static void press(int button) {
        // idle runs anything the click posted to the main looper, so the next assertion sees its
        // effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String oauth(ActivityController<SgpWebviewActivity> c) {
        // The description from before the sign-in is kept, so the wait ends on the first change
        // rather than after a fixed delay.
        String before = SgpStart.describe(c.get());
        SgpStart.completeOauth(c);
        SgpStart.waitFor(() -> !SgpStart.describe(c.get()).equals(before));
        return SgpStart.describe(c.get());
    }

    /** The game page with the base URL and the session query of the stored terminal id. */
    void assertPage(String screen, String authCode) {
        // A missing terminal id appears as an empty termId value, not as the text "null".
        String term = SgpAppBean.getInstance(app).getTerminalId();
        assertEquals("game page " + config.getBaseUrl() + "?termId=" + (term == null ? "" : term) + "&authCode=" + authCode, screen);
    }

    @Test
    public void newDeviceThenSecondStart() throws Exception {
        // Read as ARGB, ff/00/ff/00 is opaque green, which equals Color.GREEN in the check below.
        config.saveValue("TITLE_COLOR", "#ff00ff00");
        ActivityController<SgpWebviewActivity> c = launch(new Intent());
        SgpWebviewActivity a = c.get();
        assertEquals("title screen", SgpStart.describe(a));
        assertEquals(Color.GREEN, ((ColorDrawable) a.findViewById(R.id.sgpTitleBase).getBackground()).getColor());
        assertNotNull(((ImageView) a.findViewById(R.id.sgpTitleImageView)).getDrawable());
        assertEquals(Animation.INFINITE, a.findViewById(R.id.sgpTitleImageTap).getAnimation().getRepeatCount());
        touchTitle(a);
        assertEquals("first-play screen", SgpStart.describe(a));
        // The button is clicked directly rather than through tap, so the wait screen can be seen
        // before settle.
        a.findViewById(R.id.sgpFirstBtnFFT).performClick();
        assertEquals("wait screen", SgpStart.describe(a));
        settle(a);
        String first = SgpStart.describe(a);
        assertFalse(server.lastAuthCode().isEmpty());
        assertPage(first, server.lastAuthCode());
        c.pause().stop().destroy();

        // A second start (the session read again from the device) plays as the same user on the
        // same terminal, and platform "2" recovers billing on the way.
        SgpAppBean.getInstance(app).clear();
        assertEquals(first, SgpStart.describe(launch(new Intent()).get()));
        // Passes when the app bound a service at any point, whether that connection is still open
        // or already released.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty()
                && shadowOf(app).getUnboundServiceConnections().isEmpty());

        // No answer: the network message, and OK exits.
        server.stop();
        a = launch(new Intent()).get();
        // The code suffix tells a failure with no answer apart from the other error codes asserted
        // later.
        assertEquals("title screen" + dialog(a, R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:GS000", SgpStart.describe(a));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // A server that does not know the stored user answers an empty auth code.
        server = GameServerStub.start(config.getApiUrl());
        assertEquals("first-play screen", SgpStart.describe(launch(new Intent()).get()));
    }

    @Test
    public void noNetworkShowsRetryDialog() {
        // Without network or an account, the activity stays on "nothing" with the retry dialog.
        SgpStart.prepareDevice(app, false, null);
        SgpWebviewActivity a = launch(new Intent()).get();
        String retry = "nothing" + dialog(a, R.string.SGP_MSG_ERR_NETWORK);
        assertEquals(retry, SgpStart.describe(a));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // A retry while still offline replaces the dialog with a new one and leaves the state the
        // same.
        press(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(retry, SgpStart.describe(a));
        // The network is restored before the second retry, which then reaches the title screen.
        SgpStart.prepareDevice(app, true, null);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("title screen", SgpStart.describe(a));

        SgpStart.prepareDevice(app, false, null);
        a = launch(new Intent()).get();
        // The negative button gives up and finishes the activity.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void storageFailuresEndTheApp() {
        // Storage reported as removed ends on the storage error at the title screen, and OK exits.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SgpWebviewActivity a = launch(new Intent()).get();
        assertEquals("title screen" + dialog(a, R.string.SGP_MSG_ERR_EXTERNAL_STORAGE), SgpStart.describe(a));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted but the write permission denied, the activity asks for it with
        // request code 3; Robolectric does not answer that request, so the denial is delivered by
        // hand.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = launch(new Intent()).get();
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("title screen" + dialog(a, R.string.SGP_MSG_ERR_EXTERNAL_STORAGE), SgpStart.describe(a));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void startModesAndIntentUrl() {
        String base = config.getBaseUrl();
        // news.html sits under the same base, so this URL stays inside the configured site.
        String news = base.replace("index.html", "news.html");
        config.saveValue("START_MODE", "0");
        // START_MODE "0" loads the intent's url extra exactly as given.
        assertEquals("game page " + news, SgpStart.describe(launch(new Intent().putExtra("url", news)).get()));
        config.saveValue("START_MODE", "");
        // With an empty START_MODE, a url on another host is not loaded; the plain base URL is
        // loaded, with no query.
        assertEquals("game page " + base,
                SgpStart.describe(launch(new Intent().putExtra("url", "http://other.example/index.html")).get()));
        config.saveValue("START_MODE", "portal");
        // START_MODE "portal" appends the session query even before any user exists, so both
        // values are empty.
        assertEquals("game page " + base + "?termId=&authCode=", SgpStart.describe(launch(new Intent()).get()));
    }

    @Test
    public void platformOneHandsOff() {
        // Even without network, platform "1" goes straight to the activity named by
        // ACTIVITY_CLASS_NAME.
        SgpStart.prepareDevice(app, false, null);
        config.saveValue("PLATFORM", "1");
        config.saveValue("START_MODE", "0");
        config.saveValue("ACTIVITY_CLASS_NAME", SgpMypageActivity.class.getName());
        // The activity is built without launch, because it is already finishing on the wait
        // screen, so there is nothing to settle.
        SgpWebviewActivity a = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
        assertEquals("wait screen (finishing)", SgpStart.describe(a));
        assertEquals(SgpMypageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onePageFirstPlayScreen() {
        // Setting both one-page button images selects the one-page layout of the first-play
        // screen.
        config.saveValue("FIRST2_FFT_IMAGE", "sgp_btn_fft");
        config.saveValue("FIRST2_MD_IMAGE", "sgp_btn_md");
        SgpWebviewActivity a = launch(new Intent()).get();
        String first2 = "first-play screen (one page)";
        assertEquals(first2, SgpStart.describe(a));
        // On this screen, a long press is expected to open the options menu.
        longPress(a);
        assertNotNull(shadowOf(a).getOptionsMenu());

        // MD starts the oauth activity with request code 2 and stays on the same screen until a
        // result arrives.
        assertEquals(first2, tap(a, R.id.sgpFirst2BtnMD));
        Intent oauth = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(2, oauth.getIntExtra("requestCode", 0));
        // FFT does not move on while the oauth result is still outstanding; after a result with
        // code -1 comes back, the same button leads to the game page.
        assertEquals(first2, tap(a, R.id.sgpFirst2BtnFFT));
        shadowOf(a).receiveResult(oauth, -1, null);
        assertPage(tap(a, R.id.sgpFirst2BtnFFT), server.lastAuthCode());
    }

    @Test
    public void fftvSignsInAndReportsToTheGame() {
        // calls[0] counts onAuthorized and calls[1] counts onPurchased; arrays let the anonymous
        // classes update them.
        int[] calls = new int[2];
        SgpAppBean session = SgpAppBean.getInstance(app);
        session.setBilling(new SgpAppBean.WebBilling() {
            public void onAuthorized() { calls[0]++; }
            public void onPurchased() { calls[1]++; }
        });
        String[] newPlay = new String[1];
        session.setAdManager(new SgpAppBean.AdManager() {
            public void onNewPlay(SgpWebviewActivity activity, String authCode) { newPlay[0] = authCode; }
            public boolean isReloadRequired() { return false; }
        });
        ActivityController<SgpWebviewActivity> c = launch(new Intent());
        SgpWebviewActivity a = c.get();
        touchTitle(a);
        // After FFTV, the FFT tap stays on the first-play screen until the sign-in completes.
        tap(a, R.id.sgpFirstBtnFFTV);
        assertEquals("first-play screen", tap(a, R.id.sgpFirstBtnFFT));
        String screen = oauth(c);
        String user = server.userForGoogleId(ACCOUNT);
        // The user the stub holds for the account serves as the auth code in the page URL and is
        // also the code passed to onNewPlay.
        assertPage(screen, user);
        assertEquals(1, calls[0]);
        assertEquals(user, newPlay[0]);

        // Results handed back by the billing and history screens.
        SgpUtility.startBillingActivity(a);
        // A result code of 1 from the billing screen counts as one purchase.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 1, null);
        assertEquals(1, calls[1]);
        SgpUtility.startHistoryActivity(a);
        // Coming back from the history screen clears the web view's cache.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 0, null);
        assertTrue(shadowOf((WebView) a.findViewById(R.id.sgpWebView)).wasClearCacheCalled());
    }

    @Test
    public void mdTransfersAnAccount() {
        ActivityController<SgpWebviewActivity> c = launch(new Intent());
        SgpWebviewActivity a = c.get();
        touchTitle(a);
        // MD with an account that has no user ends on the not-registered error; after OK, the next
        // completed sign-in reaches the game page.
        tap(a, R.id.sgpFirstBtnMD);
        assertEquals("title screen" + dialog(a, R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID), oauth(c));
        press(AlertDialog.BUTTON_POSITIVE);
        assertPage(oauth(c), server.userForGoogleId(ACCOUNT));

        // A result the activity cannot read ends in the generic error, and OK exits.
        SgpUtility.startOauthLogin(a);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 0, null);
        assertEquals("title screen" + dialog(a, R.string.SGP_MSG_ERR_OTHER) + "\nCODE:AP500", SgpStart.describe(a));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void serverErrorsShowTheirFollowUp() {
        // A 404 on "start" shows the unknown-account message, and after OK the title screen still
        // leads to first play.
        server.forceStatus("start", 404);
        SgpWebviewActivity a = newPlay().get();
        assertEquals("title screen" + dialog(a, R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN), SgpStart.describe(a));
        press(AlertDialog.BUTTON_POSITIVE);
        touchTitle(a);
        assertEquals("first-play screen", SgpStart.describe(a));

        // Status 500 and a forced 200 each end in the generic error with their own code, and OK
        // exits.
        int[] codes = {500, 200};
        String[] tags = {"GS500", "SGPWA01"};
        for (int i = 0; i < codes.length; i++) {
            server.forceStatus("start", codes[i]);
            a = newPlay().get();
            assertEquals("title screen" + dialog(a, R.string.SGP_MSG_ERR_OTHER) + "\nCODE:" + tags[i], SgpStart.describe(a));
            press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(a.isFinishing());
        }

        // A 555 is not treated as an error: the game page loads with an empty auth code.
        server.forceStatus("start", 555);
        assertPage(SgpStart.describe(newPlay().get()), "");

        // A 499 asks for a newer version; OK opens the store page for this package, finishes the
        // activity and kills the process.
        server.forceStatus("start", 499);
        a = newPlay().get();
        assertEquals("title screen" + dialog(a, R.string.SGP_MSG_INFO_USE_NEW_VERSION), SgpStart.describe(a));
        assertEquals(config.getAppTitle(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void playLimitMutesAndEnds() {
        // With the stub's play limit set to 3, the new play is refused with the limit message, and
        // sound is switched off in the saved setting.
        server.setPlayLimit(3);
        SgpWebviewActivity a = newPlay().get();
        assertEquals("title screen" + dialog(a, R.string.SGP_MSG_ERR_LIMIT_PLAY), SgpStart.describe(a));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertFalse(SgpUtility.isSoundEnabled(app));

        // The saved setting is applied again to the next game page.
        server.setPlayLimit(0);
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // The music stream is unmuted here, so the next check passes only if the launch mutes it
        // again.
        audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
        assertPage(SgpStart.describe(launch(new Intent()).get()), server.lastAuthCode());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void gamePageLifecycleAndBackKey() {
        // ShadowMediaPlayer needs media info for a data source; this provider answers for every
        // source, so the player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        MediaPlayer[] bgm = new MediaPlayer[1];
        // Captures the player the page creates, so its state can be checked through the lifecycle.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> bgm[0] = player);
        config.saveValue("START_MODE", "0");
        ActivityController<SgpWebviewActivity> c = launch(new Intent());
        SgpWebviewActivity a = c.get();
        SgpWebView web = a.findViewById(R.id.sgpWebView);
        // The page registers its jsInterface under the name "sgp", which is how the page's scripts
        // reach playMusic.
        assertSame(web.jsInterface, shadowOf(web).getJavascriptInterface("sgp"));
        web.jsInterface.playMusic("sgp_bgm");
        // Idling the main looper lets any posted start of playback run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bgm[0].isPlaying());
        // Pausing stops the music and pauses the web view; resuming starts both again.
        c.pause();
        assertFalse(bgm[0].isPlaying());
        assertTrue(shadowOf(web).wasOnPauseCalled());
        c.resume();
        assertTrue(bgm[0].isPlaying());
        assertTrue(shadowOf(web).wasOnResumeCalled());

        // No options menu on the game page; the back key walks the page history first.
        longPress(a);
        assertNull(shadowOf(a).getOptionsMenu());
        // The shadow web view has no history by default; setCanGoBack makes the back key go back
        // one page instead of finishing the activity.
        shadowOf(web).setCanGoBack(true);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());

        // Destroying the activity destroys the web view and releases the player, which leaves it
        // in END.
        c.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm[0]).getState());
    }
}
