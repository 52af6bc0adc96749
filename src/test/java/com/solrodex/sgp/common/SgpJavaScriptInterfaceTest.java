package com.solrodex.sgp.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;

import com.solrodex.sgp.*;
import com.solrodex.sgp.activity.*;
import com.solrodex.sgp.stub.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SgpJavaScriptInterfaceTest {
    static final String PAGE = " playSe playMusic stopMusic stopAllSounds checkNetworkState isFeatureEnabled"
            + " checkAccountLink linkAccount showAppInfo copyToClipboard playMovie closeWebviewDialog ";
    final Application app = RuntimeEnvironment.getApplication();
    GameServerStub server;
    ActivityController<SgpWebviewActivity> controller;
    SgpWebviewActivity activity;
    SgpJavaScriptInterface js;
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SgpStart.prepareDevice(app, true, "player@example.com");
        server = GameServerStub.start(SgpConfig.getInstance(app).getApiUrl());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        launch("0");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Start mode "0" plays at once; "1" starts a new user from the title and first-play screens (FFT). */
    void launch(String mode) {
        SgpConfig.getInstance(app).saveValue("START_MODE", mode);
        controller = Robolectric.buildActivity(SgpWebviewActivity.class).setup();
        SgpWebviewActivity a = activity = controller.get();
        if (mode.equals("1")) {
            a.findViewById(R.id.sgpTitleBase).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 1, 1, 0));
            a.findViewById(R.id.sgpFirstBtnFFT).performClick();
            assertTrue(SgpStart.waitFor(() -> a.findViewById(R.id.sgpWebView) != null));
        }
        SgpWebView web = a.findViewById(R.id.sgpWebView);
        js = web.jsInterface;
        assertSame(js, shadowOf(web).getJavascriptInterface("sgp"));
    }

    ShadowSoundPool pool() {
        return shadowOf(SgpAppBean.getInstance(app).getSoundManager(app).soundPool);
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Checks the shown dialog's message and presses its button. */
    void answer(int message, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(d).getMessage().toString());
        d.getButton(button).performClick();
        idle(0);
    }

    void assertOauthLink() {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SgpOauthActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("requestCode", 0));
    }

    @Test
    public void pageReachesTheBridgeMethodsOnly() {
        for (Method m : SgpJavaScriptInterface.class.getDeclaredMethods()) {
            assertEquals(m.getName(), PAGE.contains(" " + m.getName() + " "), m.isAnnotationPresent(JavascriptInterface.class));
        }
    }

    @Test
    public void playSeLoadsTheRawSoundThenPlaysIt() {
        js.playSe("sgp_button");
        assertFalse(pool().wasResourcePlayed(R.raw.sgp_button));
        pool().notifyResourceLoaded(R.raw.sgp_button, true);
        assertTrue(pool().wasResourcePlayed(R.raw.sgp_button));
    }

    @Test
    public void soundsPlayOnlyWhenAskedAndLoaded() {
        js.playSe("sgp_button");
        pool().notifyResourceLoaded(R.raw.sgp_button, false);
        assertFalse(pool().wasResourcePlayed(R.raw.sgp_button));
        js.playSe("sgp_button");
        assertTrue(pool().wasResourcePlayed(R.raw.sgp_button));
        js.loadSounds(new String[] {"sgp_bgm"});
        pool().notifyResourceLoaded(R.raw.sgp_bgm, true);
        assertFalse(pool().wasResourcePlayed(R.raw.sgp_bgm));
    }

    @Test
    public void aNewGameScreenDoesNotGetTheSoundsTheClosedOneReleased() {
        Object closed = pool();
        controller.pause().stop().destroy();
        launch("0");
        assertNotSame(closed, pool());
    }

    @Test
    public void playMusicFadesTheOldMusicOutThenStartsTheNew() {
        js.playMusic("sgp_bgm");
        idle(0);
        MediaPlayer old = players.get(0);
        assertEquals(R.raw.sgp_bgm, shadowOf(old).getSourceResId());
        assertTrue(old.isPlaying() && old.isLooping());
        js.playMusic("sgp_button");
        idle(0);
        assertEquals(0.9f, shadowOf(old).getLeftVolume(), 0.01f);
        idle(20);
        assertEquals(1, players.size());
        assertTrue(shadowOf(old).getLeftVolume() < 0.6f && old.isPlaying());
        idle(100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        MediaPlayer now = players.get(1);
        assertEquals(R.raw.sgp_button, shadowOf(now).getSourceResId());
        assertTrue(now.isPlaying());
        assertEquals(1f, shadowOf(now).getLeftVolume(), 0);
    }

    @Test
    public void musicStopsPausesAndSwitchesAtOnceWithoutFade() {
        SgpConfig.getInstance(app).saveValue("BGM_FADE", "false");
        // Two calls before the change runs: the last one plays.
        js.playMusic("sgp_button");
        js.playMusic("sgp_bgm");
        idle(0);
        assertTrue(players.get(0).isPlaying());
        js.playMusic("sgp_button");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        MediaPlayer now = players.get(1);
        js.pauseMusic();
        assertFalse(now.isPlaying());
        js.resumeMusic();
        assertTrue(now.isPlaying());
        js.stopMusic();
        idle(100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(now).getState());
        assertEquals(2, players.size());
    }

    @Test
    public void checkNetworkStateShowsTheErrorOfflineAndExitsWhenAsked() {
        assertTrue(js.checkNetworkState(true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SgpStart.prepareDevice(app, false, null);
        assertFalse(js.checkNetworkState(false));
        answer(R.string.SGP_MSG_ERR_NETWORK, AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        assertFalse(js.checkNetworkState(true));
        answer(R.string.SGP_MSG_ERR_NETWORK, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void isFeatureEnabledTellsTheSavedSoundSetting() {
        assertTrue(js.isFeatureEnabled());
        SgpUtility.setSoundMuted(activity, false, true);
        assertFalse(js.isFeatureEnabled());
    }

    @Test
    public void linkAccountAsksFirstWhenAUserHasNoLinkedAccount() throws Exception {
        launch("1");
        js.linkAccount();
        answer(R.string.SGP_MSG_CONFIRM_LINK, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        js.linkAccount();
        answer(R.string.SGP_MSG_CONFIRM_LINK, AlertDialog.BUTTON_POSITIVE);
        assertOauthLink();
        js.checkAccountLink();
        assertOauthLink();
        activity.getAppBean().setAuthName("player@example.com");
        js.checkAccountLink();
        assertEquals(activity.getString(R.string.SGP_MSG_ERR_ACCOUNT_LINKED, "player@example.com"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();
        js.linkAccount();
        assertOauthLink();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void linkAccountWithoutAUserStartsTheLinkAtOnce() {
        js.linkAccount();
        assertOauthLink();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void showAppInfoShowsVersionAndUserAgent() {
        js.showAppInfo();
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("SGP Game", d.getTitle().toString());
        assertEquals("Version: 1.0\n" + SgpUtility.getUserAgentInfo(app), d.getMessage().toString());
    }

    @Test
    public void copyToClipboardSetsTheText() {
        js.copyToClipboard("code-123");
        assertEquals("code-123", ((ClipboardManager) app.getSystemService(app.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void playMovieOpensTheMovieScreenWithTheUrl() {
        js.playMovie("http://127.0.0.1/m.mp4");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SgpMovieActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1/m.mp4", started.getStringExtra("play_file"));
        js.playMovie(" ");
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("play_file"));
    }

    @Test
    public void closeWebviewDialogClosesTheGamesDialog() {
        js.closeWebviewDialog();
        int[] closed = {0};
        activity.getAppBean().setWebviewDialog(() -> closed[0]++);
        js.closeWebviewDialog();
        assertEquals(1, closed[0]);
    }
}
