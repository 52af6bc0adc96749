package com.solrodex.sgp.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.*;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.*;

import com.solrodex.sgp.*;
import com.solrodex.sgp.activity.*;
import com.solrodex.sgp.stub.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowSoundPool;

import java.nio.*;

/** The bar of R.array.sgp_navigation_urls: URL_TOP, function:javascript:..., function:backWebPage, activity:...History. */
@RunWith(RobolectricTestRunner.class)
public class WebViewAppNavigationButtonManagerTest {
    final Application app = RuntimeEnvironment.getApplication();
    GameServerStub server;
    SgpWebviewActivity activity;
    SgpWebView web;
    SgpAppBean bean;
    LinearLayout row;

    @Before
    public void setUp() throws Exception {
        SgpStart.prepareDevice(app, true, "player@example.com");
        server = GameServerStub.start(SgpConfig.getInstance(app).getApiUrl());
        SgpConfig.getInstance(app).saveValue("START_MODE", "0");
        activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
        web = activity.findViewById(R.id.sgpWebView);
        bean = SgpAppBean.getInstance(app);
        addBar(4);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** {@code <bar urlStringArray="@array/sgp_navigation_urls"/>} compiled as aapt does (views take no other form). */
    static AttributeSet compiledBar() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(168).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 3).putShort((short) 8).putInt(168);
        b.putShort((short) 1).putShort((short) 28).putInt(80).putInt(2).putInt(0).putInt(0).putInt(36).putInt(0);
        b.putInt(0).putInt(32);
        for (String s : new String[] {"urlStringArray", "bar"}) {
            b.putShort((short) s.length());
            for (char c : s.toCharArray()) {
                b.putChar(c);
            }
            b.putShort((short) 0);
        }
        b.putShort((short) 0);
        b.putShort((short) 0x102).putShort((short) 16).putInt(56).putInt(1).putInt(-1);
        b.putInt(-1).putInt(1).putShort((short) 20).putShort((short) 20).putInt(1).putInt(0);
        b.putInt(-1).putInt(0).putInt(-1).putShort((short) 8).putShort((short) 0x100).putInt(R.array.sgp_navigation_urls);
        b.putShort((short) 0x103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(1);
        XmlResourceParser parser = new XmlBlock(b.array()).newParser();
        parser.next();
        parser.next();
        return parser;
    }

    /** The bar as a game's layout holds it, with the given number of buttons, added to the activity. */
    void addBar(int buttons) throws Exception {
        WebViewAppNavigationButtonManager bar = new WebViewAppNavigationButtonManager(activity, compiledBar());
        row = new LinearLayout(activity);
        for (int i = 0; i < buttons; i++) {
            row.addView(new ImageButton(activity));
        }
        bar.addView(row);
        bar.setWebView(web);
        activity.addContentView(bar, new ViewGroup.LayoutParams(-1, -2));
    }

    void tap(int button) {
        row.getChildAt(button).performClick();
    }

    @Test
    public void urlKeyButtonLoadsTheSettingsUrlWithTheSessionAndPlaysTheSound() {
        tap(0);
        String top = SgpConfig.getInstance(app).getUrl("URL_TOP") + bean.getQueryString("?");
        assertEquals(top, shadowOf(web).getLastLoadedUrl());
        assertEquals(top, bean.getUrl());
        ShadowSoundPool pool = shadowOf(bean.getSoundManager(app).soundPool);
        pool.notifyResourceLoaded(R.raw.sgp_button, true);
        assertTrue(pool.wasResourcePlayed(R.raw.sgp_button));
        top = "http://127.0.0.1/top.html?tab=1";
        SgpConfig.getInstance(app).saveValue("URL_TOP", top);
        tap(0);
        assertEquals(top + bean.getQueryString("&"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void javascriptButtonRunsInTheAppBeansWebView() {
        tap(1);
        assertEquals("javascript:window.scrollTo(0,0)", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backButtonGoesBackInTheWebView() {
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/a.html");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/b.html");
        tap(2);
        assertEquals("http://127.0.0.1/a.html", web.getUrl());
    }

    @Test
    public void activityButtonStartsTheActivityAndFinishesThisOne() {
        web.loadUrl("http://127.0.0.1/left.html");
        tap(3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SgpHistoryActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("http://127.0.0.1/left.html", bean.getUrl());
    }

    @Test
    public void barWithoutOneButtonPerUrlOrWithoutARawSoundStaysIdleOrSilent() throws Exception {
        addBar(3);
        assertFalse(row.getChildAt(0).hasOnClickListeners());
        SgpConfig.getInstance(app).saveValue("BUTTON_SOUND", "no_such_sound");
        addBar(4);
        tap(0);
        assertTrue(bean.getSoundManager(app).soundNames.isEmpty());
    }
}
