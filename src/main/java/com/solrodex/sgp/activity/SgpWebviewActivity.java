/*
 * Runs the play flow. onCreate checks the network, then startLoading shows a wait screen, checks
 * storage and validates the launch url. By start mode it either calls continuePlay, which loads
 * the web view or a native activity, or shows a title or first-play screen whose buttons begin
 * authentication through play.start or an OAuth login. Results return through
 * startFinishedListener and onActivityResult, which read the shared playState to tell which button
 * began the attempt. Error dialogs route through sibling listener classes back to returnToTitle,
 * startLoading or a new login, and lifecycle callbacks forward pause, resume and teardown to the
 * web view.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpPlay;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpBillingRecovery;
import com.solrodex.sgp.common.SgpWebView;

public class SgpWebviewActivity extends SgpBaseActivity {

    /**
     * Created in onCreate before any loading starts, because startLoading and the button handlers
     * call play.start, which reports back through startFinishedListener.
     */
    SgpPlay play = null;
    /**
     * Assigned only in continuePlay and cleared in onDestroy, so it stays null on the title, wait
     * and first-play screens; most callers check it for null first.
     */
    private SgpWebView webView = null;
    /**
     * 0 means the first-play buttons are armed; a tap sets 1 (FFT), 2 (FFTV) or 3 (MD), which
     * blocks further taps and later tells startFinishedListener and onActivityResult which path is
     * running.
     */
    int playState = 0;
    /**
     * Set true by startLoading, showNewPlayScreen and showFirstScreen, and false by the title, web
     * view and button wait layouts; onLongPress opens the options menu only while it is true.
     */
    boolean showingWaitScreen = false;
    private boolean reloadOnResume = false;
    /**
     * Set by each onResume and consumed by the next onWindowFocusChanged that gains focus, so the
     * delayed ScreenCorrectionHandler runs once per resume.
     */
    private boolean focusPending = false;
    /**
     * Created on first use by recoverBilling and reused afterwards.
     */
    private SgpBillingRecovery billingRecovery = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before checkNetworkThenStart, whose loading path may call play.start straight
        // away.
        play = new SgpPlay(this);

        checkNetworkThenStart();

    }

    @Override
    public void onStart() {
        super.onStart();

        // checkSelfPermission and requestPermissions need API 23, so older versions skip the
        // runtime request; because this runs on every start, the permission is requested again on
        // each start while it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //--- アクセス権を確認し、アクセス権許可画面を開く
            requestStoragePermission();
        }
    }

    /**
     * The parameter shadows the playState field. 0 draws the normal title; 97, 98 and 99 hide the
     * title image and show an error dialog; any other nonzero value gives the tappable title
     * without the title image.
     */
    private void showTitleScreen(int playState) {
        try {
            // When an FFT image is configured for the second first-play design, the title is
            // skipped and showNewPlayScreen is shown instead.
            if (playState == 0) {
                String startOption = config.getFirst2FftImage();
                if (startOption != null && startOption.length() > 0) {
                    logDebug("*******新規タイトル画面へ(1枚対応)*******");
                    showNewPlayScreen();
                    return;
                }
            }

            setContentView(R.layout.sgp_title_activity_layout);
            showingWaitScreen = false;

            String titleColor = config.getTitleColor();
            // Color.parseColor throws on a malformed value; the catch below then only logs when
            // config.isDebug() is true, leaving the layout partly set up.
            if (titleColor != null) {
                RelativeLayout base = (RelativeLayout) findViewById(R.id.sgpTitleBase);
                base.setBackgroundColor(Color.parseColor(titleColor));
            }

            ImageView imgTitle = (ImageView) findViewById(R.id.sgpTitleImageView);

            if (playState == 0) {
                String titleImage = config.getTitleImage();
                if (titleImage != null && titleImage.length() > 0) {
                    imgTitle.setImageDrawable(config.getDrawable(titleImage));
                }
            } else {
                imgTitle.setVisibility(View.GONE);
            }

            switch (playState) {
                case 97:
                    //--- メモリカードアクセス許可エラー ---
                    SgpUtility.showDialog(hostActivity, new ReturnToTitleListener(this), hostActivity.getString(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE));
                    break;
                case 98:
                    //--- プレイ制限エラー ---
                    SgpUtility.showDialog(hostActivity, new SgpUtility.onDialogFinishedListener() {
                        @Override
                        public void onDialogFinished(int which) {
                            SgpUtility.setSoundMuted(hostActivity, false, true);
                            finish();
                        }
                    }, hostActivity.getString(R.string.SGP_MSG_ERR_LIMIT_PLAY));
                    break;
                case 99:
                    //---OS非対応警告 ---
                    SgpUtility.showDialog(hostActivity, new SgpUtility.onDialogFinishedListener() {
                        @Override
                        public void onDialogFinished(int which) {
                            finish();
                        }
                    }, hostActivity.getString(R.string.SGP_MSG_ERR_UNSUPPORTED));
                    break;
                default:
                    ImageView imgTap = (ImageView) findViewById(R.id.sgpTitleImageTap);
                    String tapImage = config.getTapImage();
                    if (tapImage != null && tapImage.length() > 0) {
                        Drawable drawable = config.getDrawable(tapImage);
                        if (drawable != null && imgTap != null) {
                            imgTap.setImageDrawable(drawable);
                            // The tap image is sized to 60% of screen width, with its height
                            // scaled to keep the aspect ratio. On a 1080-pixel screen a 400x100
                            // drawable becomes 648x162, with a bottom margin of 8% of screen
                            // height, which is 153 pixels at 1920.
                            float neww = SgpUtility.getScreenWidth(hostActivity) * 0.6f;
                            float rate = neww / drawable.getIntrinsicWidth();
                            float newh = drawable.getIntrinsicHeight() * rate;
                            imgTap.getLayoutParams().width = (int) neww;
                            imgTap.getLayoutParams().height = (int) newh;

                            ((ViewGroup.MarginLayoutParams) imgTap.getLayoutParams()).bottomMargin = (int) (SgpUtility.getScreenHeight(hostActivity) * 0.08f);
                            imgTap.setScaleType(ImageView.ScaleType.FIT_XY);
                            imgTap.invalidate();
                        }
                    }
                    // Fades from opaque to transparent in one second and back again, forever, so
                    // the tap prompt blinks on a two-second cycle.
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(1000);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    imgTap.startAnimation(anim);

                    RelativeLayout base = (RelativeLayout) findViewById(R.id.sgpTitleBase);
                    // Any touch on the title background moves on to showFirstScreen, which
                    // replaces this layout; returning false leaves the event unconsumed.
                    base.setOnTouchListener(new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            showFirstScreen();
                            return false;
                        }
                    });

                    break;
            }

        } catch (Exception e) {
            if (config.isDebug())
                logError("SgpWebviewActivity.viewTitle: error :" + e.getMessage());
        }
    }

    /**
     * Never forces a restart. With mustFinish false, codes 404, 432 and 434 give a dialog whose
     * dismissal does nothing, because no listener flag is set.
     */
    private void showError(String caller, int errCode) {
        showErrorWithRetry(caller, errCode, false);
    }

    /**
     * Maps errCode to a message and three follow-up flags for RetryNetworkDialogListener.
     * backToTitle is on by default and retryNetwork only for 433, while mustFinish doubles as the
     * reload flag, so when both are false a dismissed dialog restarts startLoading.
     */
    final void showErrorWithRetry(String caller, int errCode, boolean mustFinish) {
        String mes = null;
        boolean backToTitle = true;
        boolean retryNetwork = false;

        // The title layout always goes back first, so the dialog sits over the title screen rather
        // than the web view or the wait screen.
        resetTitleView();
        switch (errCode) {
            case 0:
                //---エラーメッセージon画面表示：ネットワーク系エラー
                mes = hostActivity.getString(R.string.SGP_MSG_ERR_NETWORK)
                        + String.format("\nCODE:%s000", caller);
                // A forced finish with a nonzero playState makes a network error reload instead of
                // exit; with playState 0 it goes to returnToTitle. onError resets playState to 0
                // before calling, so from there it exits.
                if (mustFinish && playState != 0) {
                    backToTitle = false;
                }
                break;
            case 404:
                mes = hostActivity.getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN);
                backToTitle = false;
                break;
            case 432:
                mes = hostActivity.getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT);
                backToTitle = false;
                break;
            case 433:
                mes = hostActivity.getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID);
                retryNetwork = true;
                backToTitle = false;
                break;
            case 434:
                mes = hostActivity.getString(R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE);
                backToTitle = false;
                break;
            case 499:
                // 499 shows the update dialog, which leads to the store page, and skips the flag
                // handling below.
                showUpdateRequired();
                return;
            default:
                mes = hostActivity.getString(R.string.SGP_MSG_ERR_OTHER);
                // %03d pads to at least three digits: caller GS with code 7 shows CODE:GS007, and
                // with 500 CODE:GS500. Zero is handled above, and negative codes show the fixed
                // SGPWA01.
                if (errCode > 0) {
                    mes += String.format("\nCODE:%s%03d", caller, errCode);
                } else {
                    mes += "\nCODE:SGPWA01";
                }
                break;
        }

        if (mustFinish) {
            // A forced finish resets the session's start state before the dialog appears.
            session.resetStart();
        }

        if (mes != null) {
            // Builds a fallback title screen with the top_img drawable and no tap prompt, but only
            // when none of the title, first-play or web view base views is present.
            if (findViewById(R.id.sgpTitleBase) == null
                    && findViewById(R.id.sgpFirstBase) == null
                    && findViewById(R.id.sgpWebviewBase) == null) {
                setContentView(R.layout.sgp_title_activity_layout);
                showingWaitScreen = false;

                String titleColor = config.getTitleColor();
                if (titleColor != null) {
                    RelativeLayout base = (RelativeLayout) findViewById(R.id.sgpTitleBase);
                    base.setBackgroundColor(Color.parseColor(titleColor));
                }

                ImageView imgTitle = (ImageView) findViewById(R.id.sgpTitleImageView);
                imgTitle.setImageDrawable(config.getDrawable("top_img"));

                ImageView imgTap = (ImageView) findViewById(R.id.sgpTitleImageTap);
                imgTap.setVisibility(View.GONE);
            }

            // mustFinish is passed as reloadWait, so it only matters when both earlier flags are
            // false.
            SgpUtility.showDialog(hostActivity,
                    new RetryNetworkDialogListener(this, retryNetwork, backToTitle, mustFinish), mes);
        }
    }

    /**
     * Rebuilds the title layout with its color and image but sets no tap image, animation or touch
     * handler, so the screen stays inert until a dialog listener acts.
     */
    private void resetTitleView() {
        try {
            setContentView(R.layout.sgp_title_activity_layout);
            showingWaitScreen = false;

            String titleColor = config.getTitleColor();
            if (titleColor != null) {
                RelativeLayout base = (RelativeLayout) findViewById(R.id.sgpTitleBase);
                base.setBackgroundColor(Color.parseColor(titleColor));
            }

            ImageView imgTitle = (ImageView) hostActivity.findViewById(R.id.sgpTitleImageView);
            String titleImage = config.getTitleImage();
            if (titleImage != null && titleImage.length() > 0) {
                imgTitle.setImageDrawable(config.getDrawable(titleImage));
            }
        } catch (Exception e) {
            if (config.isDebug())
                logError("SgpWebviewActivity.viewTitle: error :" + e.getMessage());
        }
    }

    /**
     * Platform 1 starts without a network check. Otherwise an offline device gets a Retry/Cancel
     * dialog: the positive button runs this check again and any other choice calls returnToTitle,
     * so the loop lasts until the device is online or the user cancels.
     */
    final void checkNetworkThenStart() {
        if (config.getPlatform().compareTo("1") == 0) {
            startLoading();
        } else if (SgpUtility.isNetworkConnected(this)) {
            startLoading();
        } else {
            final String[] buttonTitles = new String[]{
                    this.getApplicationContext().getResources().getString(R.string.SGP_CAPTION_RERTY),
                    this.getApplicationContext().getResources().getString(android.R.string.cancel)
            };

            SgpUtility.showDialogWithButtons(this,
                    new SgpUtility.onDialogFinishedListener() {
                        @Override
                        public void onDialogFinished(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                checkNetworkThenStart();
                            } else {
                                returnToTitle();
                            }
                        }
                    }, hostActivity.getString(R.string.SGP_MSG_ERR_NETWORK), null, buttonTitles);

        }
    }

    /**
     * Entry point for each load: shows the wait layout, checks network and storage, stores the
     * launch url in the session and branches on the configured start mode.
     */
    final void startLoading() {
        String titleImage;

        try {
            setContentView(R.layout.sgp_wait_activity_layout);
            showingWaitScreen = true;

            // Platform 1 gets an empty wait screen and no network check.
            if (config.getPlatform().compareTo("1") == 0) {
            } else {
                ImageView imgWait = (ImageView) findViewById(R.id.sgpWaitImageView);
                titleImage = config.getTitleImage();
                if (titleImage != null && titleImage.length() > 0) {
                    imgWait.setImageDrawable(config.getDrawable(titleImage));
                } else {
                    imgWait.setVisibility(View.GONE);
                }
                imgWait.invalidate();

                // Loading stops behind the no-network dialog; its retry starts it again.
                if (!SgpUtility.isNetworkConnected(this)) {
                    final String[] buttonTitles = new String[]{
                            this.getApplicationContext().getResources().getString(R.string.SGP_CAPTION_RERTY),
                            this.getApplicationContext().getResources().getString(android.R.string.cancel)
                    };

                    SgpUtility.showDialogWithButtons(this,
                            new SgpUtility.onDialogFinishedListener() {
                                @Override
                                public void onDialogFinished(int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        startLoading();
                                    } else {
                                        returnToTitle();
                                    }
                                }
                            }, hostActivity.getString(R.string.SGP_MSG_ERR_NETWORK), null, buttonTitles);
                    return;
                }
            }

            //--- メモリカード未接続チェック
            try {
                // Any exception from checkStorages stops loading and shows the title with the
                // storage error dialog (97), whose dismissal calls returnToTitle.
                SgpUtility.checkStorages(this);
            } catch( Exception e ) {
                showTitleScreen(97);    //--- ストレージなしはタイトルに戻すのみ
                return;
            }

            Intent intent = getIntent();
            String url = null;

            try {
                // A missing extra gives null; the catch only prints the trace and leaves url null.
                url = intent.getStringExtra("url");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Keeps only http or https links on the base URL's host; anything else is dropped, so
            // continuePlay falls back to the base URL.
            if (url != null && url.length() > 0 && !isBaseHostUrl(url)) {
                url = null;
            }

            session.setUrl(url);

            // An empty start mode plays at once. Otherwise the mode must parse as an integer, and
            // a non-numeric value such as portal counts as 0, which also plays at once.
            if (config.getStartMode().length() == 0) {
                continuePlay();
            } else {
                int status = 0;
                try {
                    status = Integer.parseInt(config.getStartMode());
                } catch (Exception e) {
                    status = 0;
                }

                if (status == 0) {
                    continuePlay();
                } else {
                    // A nonzero mode shows the title when the session asks for it; otherwise it
                    // resumes authentication with the saved auth code and terminal id.
                    if (session.needsTitle()) {
                        showTitleScreen(0);
                    } else {
                        //---課金リカバリ処理
                        if (session.hasBillingRecovery()) {
                            // The recovery flag is cleared first, so recovery is tried once; only
                            // platform 2 actually recovers, and it passes no listener.
                            session.clearBillingRecovery();
                            if (config.getPlatform().compareTo("2") == 0) {
                                recoverBilling(null);
                            }
                        }
                        // The result arrives in startFinishedListener, which plays, shows the
                        // limit dialog or falls back to the first-play screen.
                        play.start(startFinishedListener, session.getAuthCode(), session.getTerminalId(), null);
                    }
                }
            }
        } catch (Exception e) {
            if (config.isDebug())
                logError("SgpWebviewActivity.onCreate: error :" + e.getMessage());
        }
    }

    /**
     * Compares only scheme and host, ignoring case, port and path. A null url, base URL or host,
     * or any scheme other than http or https, gives false.
     */
    private boolean isBaseHostUrl(String url) {
        String baseUrl = config.getBaseUrl();
        if (url == null || baseUrl == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(baseUrl);
        String scheme = target.getScheme();
        if (scheme == null
                || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }
        String host = target.getHost();
        return host != null && host.equalsIgnoreCase(base.getHost());
    }

    /**
     * Second first-play design with three images: the title image as an info panel and two
     * buttons, MD for an OAuth login and FFT for a fresh start.
     */
    private void showNewPlayScreen() {
        int imgWidth = 0;

        setContentView(R.layout.sgp_first2_activity_layout);
        showingWaitScreen = true;

        try {
            int[] imgViewIds = {
                    R.id.sgpFirst2Info,
                    R.id.sgpFirst2BtnMD,
                    R.id.sgpFirst2BtnFFT,
            };
            String[] imageNames = {
                    config.getTitleImage(),
                    config.getFirst2MdImage(),
                    config.getFirst2FftImage(),
            };
            String firstColor = config.getFirstColor();
            if (firstColor != null) {
                RelativeLayout base = (RelativeLayout) findViewById(R.id.sgpFirst2Base);
                base.setBackgroundColor(Color.parseColor(firstColor));
            }

            // Missing images are made INVISIBLE rather than GONE, so their space in the layout is
            // kept.
            for (int i = 0; i < imgViewIds.length; i++) {
                ImageView imgFirst = (ImageView) findViewById(imgViewIds[i]);
                Drawable drawable;

                if (imageNames[i] != null && imageNames[i].length() > 0) {
                    drawable = config.getDrawable(imageNames[i]);
                    imgFirst.setImageDrawable(drawable);
                    switch (i) {
                        case 0:
                            //--- No Changes
                            break;
                        case 1:
                            // A button narrower than the title image is indented by half the
                            // difference: a 600-pixel title and a 400-pixel button give a
                            // 100-pixel left margin. A wider button uses half of screen width plus
                            // the difference, so 1080, 400 and 600 give 440.
                            imgWidth = config.getDrawable(config.getTitleImage()).getIntrinsicWidth();
                            ((ViewGroup.MarginLayoutParams)
                                    imgFirst.getLayoutParams()).bottomMargin =
                                    (int) (SgpUtility.getScreenHeight(hostActivity) * 0.04f);
                            if (imgWidth != drawable.getIntrinsicWidth()) {
                                if (imgWidth > drawable.getIntrinsicWidth()) {
                                    ((ViewGroup.MarginLayoutParams)
                                            imgFirst.getLayoutParams()).leftMargin =
                                            (config.getDrawable(config.getTitleImage()).getIntrinsicWidth() - drawable.getIntrinsicWidth()) / 2;
                                } else {
                                    ((ViewGroup.MarginLayoutParams)
                                            imgFirst.getLayoutParams()).leftMargin =
                                            (SgpUtility.getScreenWidth(hostActivity) + config.getDrawable(config.getTitleImage()).getIntrinsicWidth() - drawable.getIntrinsicWidth()) / 2;
                                }
                            }
                            imgFirst.invalidate();
                            break;
                        case 2:
                            // Same centring rule as the MD button, without the extra bottom
                            // margin.
                            imgWidth = config.getDrawable(config.getTitleImage()).getIntrinsicWidth();
                            if (imgWidth != drawable.getIntrinsicWidth()) {
                                if (imgWidth > drawable.getIntrinsicWidth()) {
                                    ((ViewGroup.MarginLayoutParams)
                                            imgFirst.getLayoutParams()).leftMargin =
                                            (config.getDrawable(config.getTitleImage()).getIntrinsicWidth() - drawable.getIntrinsicWidth()) / 2;
                                } else {
                                    ((ViewGroup.MarginLayoutParams)
                                            imgFirst.getLayoutParams()).leftMargin =
                                            (SgpUtility.getScreenWidth(hostActivity) + config.getDrawable(config.getTitleImage()).getIntrinsicWidth() - drawable.getIntrinsicWidth()) / 2;
                                }
                            }
                            imgFirst.invalidate();
                            break;
                    }
                } else {
                    imgFirst.setVisibility(View.INVISIBLE);
                    imgFirst.invalidate();
                }
            }
            // Arms the buttons; each handler acts only while playState is still 0, so a second tap
            // before the result arrives is ignored.
            playState = 0;

            ImageButton ib = (ImageButton) this.findViewById(R.id.sgpFirst2BtnMD);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playState == 0) {
                        // 3 marks the MD path; onActivityResult case 2 then starts play with the
                        // terminal id and the returned Google id.
                        playState = 3;
                        SgpUtility.startOauthLogin(hostActivity);
                    }
                }
            });

            ib = (ImageButton) this.findViewById(R.id.sgpFirst2BtnFFT);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playState == 0) {
                        // 1 marks the FFT path, which startFinishedListener treats as a new play
                        // for the ad manager.
                        playState = 1;
                        setContentView(R.layout.sgp_wait_activity_layout);
                        ImageView imgWait = (ImageView) hostActivity.findViewById(R.id.sgpWaitImageView);
                        String titleImage = config.getTitleImage();
                        if (titleImage != null && titleImage.length() > 0) {
                            imgWait.setImageDrawable(config.getDrawable(titleImage));
                        } else {
                            imgWait.setVisibility(View.GONE);
                        }
                        imgWait.invalidate();
                        // The wait layout is showing but the flag is false, so a long press opens
                        // no menu during this wait.
                        showingWaitScreen = false;
                        // In portal start mode play.start is skipped and the listener is called
                        // directly with fixed term and auth code strings.
                        if (config.getStartMode().compareTo("portal") == 0) {
                            startFinishedListener.onStart("testTerm", "testAuthCode");
                        } else {
                            // No terminal id is sent here, unlike on the resume path in
                            // startLoading.
                            play.start(startFinishedListener, session.getAuthCode(), null, null);
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (config.isDebug())
                logError("SgpWebviewActivity.playNew: error :" + e.getMessage());
        }
    }

    /**
     * First-play design with four images: an info panel and three buttons. Tapping FFT starts a
     * fresh play, while FFTV and MD start an OAuth login with playState 2 or 3.
     */
    final void showFirstScreen() {
        setContentView(R.layout.sgp_first_activity_layout);
        showingWaitScreen = true;

        try {
            int[] imgViewIds = {
                    R.id.sgpFirstInfo,
                    R.id.sgpFirstBtnMD,
                    R.id.sgpFirstBtnFFTV,
                    R.id.sgpFirstBtnFFT,
            };
            String[] imageNames = {
                    config.getFirstInfoImage(),
                    config.getFirstMdImage(),
                    config.getFirstFftvImage(),
                    config.getFirstFftImage(),
            };
            String firstColor = config.getFirstColor();
            if (firstColor != null) {
                RelativeLayout base = (RelativeLayout) findViewById(R.id.sgpFirstBase);
                base.setBackgroundColor(Color.parseColor(firstColor));
            }

            for (int i = 0; i < imgViewIds.length; i++) {
                ImageView imgFirst = (ImageView) findViewById(imgViewIds[i]);
                // Only the MD image gets a bottom margin of 4% of screen height; a missing image
                // leaves its slot invisible but still laid out.
                if (imageNames[i] != null && imageNames[i].length() > 0) {
                    imgFirst.setImageDrawable(config.getDrawable(imageNames[i]));
                    switch (i) {
                        case 0:
                            //--- No Changes
                            break;
                        case 1:
                            ((ViewGroup.MarginLayoutParams)
                                    imgFirst.getLayoutParams()).bottomMargin =
                                    (int) (SgpUtility.getScreenHeight(hostActivity) * 0.04f);
                            imgFirst.invalidate();
                            break;
                    }
                } else {
                    imgFirst.setVisibility(View.INVISIBLE);
                    imgFirst.invalidate();
                }
            }
            playState = 0;

            ImageButton ib = (ImageButton) this.findViewById(R.id.sgpFirstBtnFFT);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playState == 0) {
                        playState = 1;
                        setContentView(R.layout.sgp_wait_activity_layout);
                        ImageView imgWait = (ImageView) hostActivity.findViewById(R.id.sgpWaitImageView);
                        String titleImage = config.getTitleImage();
                        if (titleImage != null && titleImage.length() > 0) {
                            imgWait.setImageDrawable(config.getDrawable(titleImage));
                        } else {
                            imgWait.setVisibility(View.GONE);
                        }
                        imgWait.invalidate();
                        showingWaitScreen = false;
                        // Same as the FFT handler in showNewPlayScreen, but without the portal
                        // shortcut.
                        play.start(startFinishedListener, session.getAuthCode(), null, null);
                    }
                }
            });
            ib = (ImageButton) this.findViewById(R.id.sgpFirstBtnFFTV);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playState == 0) {
                        // 2 marks FFTV: after login, onActivityResult case 2 starts play without a
                        // terminal id, and startFinishedListener counts it as a new play.
                        playState = 2;
                        SgpUtility.startOauthLogin(hostActivity);
                    }
                }
            });
            ib = (ImageButton) this.findViewById(R.id.sgpFirstBtnMD);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playState == 0) {
                        playState = 3;
                        SgpUtility.startOauthLogin(hostActivity);
                    }
                }
            });
        } catch (Exception e) {
            if (config.isDebug())
                logError("SgpWebviewActivity.playNew: error :" + e.getMessage());
        }
    }

    /**
     * Leaves the pre-play screens: playState goes back to 0 and the session is told that play
     * began. Platform 1 hands over to the configured native activity and finishes this one; other
     * platforms load the start URL into the web view.
     */
    final void continuePlay() {
        try {
            playState = 0;

            session.beginPlay();

            if (config.getPlatform().compareTo("1") == 0) {
                Intent intent = new Intent();
                // The class name from config is resolved within this app's own package.
                intent.setClassName(hostActivity.getApplication().getPackageName(), config.getActivityClassName());
                hostActivity.startActivity(intent);
                finish();
            } else {
                String url = session.getUrl();
                // With no saved url the base URL is used; when a start mode is set, the session
                // query string is appended with a ? prefix.
                if (url == null || url.length() == 0) {
                    if (config.getStartMode().length() == 0) {
                        url = config.getBaseUrl();
                    } else {
                        url = config.getBaseUrl() + session.getQueryString("?");
                    }
                }
                session.setUrl(url);

                // Both layouts must contain a view with id sgpWebView; without it the flow ends in
                // returnToTitle.
                if (isLandscape()) {
                    setContentView(R.layout.land_webview_activity_layout);
                } else {
                    setContentView(R.layout.sgp_webview_activity_layout);
                }
                showingWaitScreen = false;

                webView = (SgpWebView) findViewById(R.id.sgpWebView);
                if (webView == null) {
                    returnToTitle();
                    return;
                }

                // The session and the web view each get a reference before loading, so later code
                // can reach the web view through the session.
                session.setWebView(webView);
                webView.setActivity(this);
                // A fully transparent background, so the layout behind shows through until page
                // content draws.
                webView.setBackgroundColor(Color.parseColor("#00000000"));

                if (session.getAdManager() != null) {
                }

                // The stored sound setting is passed to setSoundMuted before the first page loads.
                boolean soundEnabled = SgpUtility.isSoundEnabled(this);
                SgpUtility.setSoundMuted(this, soundEnabled, false);

                webView.loadStartUrl(url);
            }
        } catch (Exception e) {
            if (config.isDebug())
                logError("SgpWebviewActivity.playContinue: error :" + e.getMessage());
        }
    }

    /**
     * Receives every play.start result. A non-empty auth code means authenticated, an empty or
     * null one sends the user to the first-play screen, and onError handles failures.
     */
    SgpPlay.OnStartFinishedListener startFinishedListener = new SgpPlay.OnStartFinishedListener() {
        @Override
        public void onStart(String term, String authCode) {
            try {
                if (authCode != null && authCode.length() != 0) {
                    // Billing is told of the authorization before any screen change.
                    if (session.getBilling() != null) {
                        session.getBilling().onAuthorized();
                    }

                    // A positive play limit blocks play with the limit dialog (98), whose
                    // dismissal finishes the activity.
                    if (session.getPlayLimit() > 0) {
                        showTitleScreen(98);
                    } else {
                        // Only the FFT (1) and FFTV (2) paths count as a new play for the ad
                        // manager; playState 0 and the MD path (3) skip it.
                        if (playState == 1 || playState == 2) {
                            hostActivity.logDebug("new Play");
                            if (session.getAdManager() != null) {
                                hostActivity.logDebug("call AdManager");
                                session.getAdManager().onNewPlay((SgpWebviewActivity) hostActivity, authCode);
                            }
                        }
                        continuePlay();
                    }
                } else {
                    //---初回プレイ画面
                    showFirstScreen();
                }
            } catch (Exception e) {
                if (config.isDebug())
                    logError("SgpWebviewActivity->OnStartFinishedListener.onStart: error :" + e.getMessage());
            }
        }

        @Override
        public void onError(int errCode) {
            // Reset first so the buttons work again if the first-play screen comes back.
            playState = 0;
            if (errCode == 555) {
                // 555 continues play without showing an error
                continuePlay();
            } else {
                // Example: errCode 404 with mustFinish true clears backToTitle, so dismissing the
                // dialog calls startLoading. errCode 0 keeps backToTitle, because playState was
                // just reset, and ends in returnToTitle.
                showErrorWithRetry("GS", errCode, true);
            }
        }
    };

    /**
     * Creates the recovery helper once and starts a recovery run; listener may be null, as it is
     * from startLoading.
     */
    public void recoverBilling(final SgpBillingRecovery.BillingRecoveryListener listener) {
        if (billingRecovery == null)
            billingRecovery = new SgpBillingRecovery(hostActivity);

        if (billingRecovery != null) {
            billingRecovery.startRecovery(listener);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Handles only the key-up of BACK: when back is enabled in config and the web view has
        // history, it goes back a page and consumes the event. Everything else, including
        // key-down, goes to the superclass.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (config.isBackKeyEnabled() && webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Used for error code 499: redraws the title and shows a titled dialog whose dismissal opens
     * the store page and ends the process.
     */
    public void showUpdateRequired() {
        resetTitleView();
        String mes = hostActivity.getString(R.string.SGP_MSG_INFO_USE_NEW_VERSION);
        SgpUtility.showDialogWithTitle(hostActivity,
                new StoreRedirectListener(this), mes, config.getAppTitle());
        return;
    }

    /**
     * Every back-to-title path in this package ends here, and this only calls exitApp.
     */
    public void returnToTitle() {
        exitApp();
        return;
    }

    /**
     * Clears the session, then runs the whole startLoading sequence again.
     */
    public void restartPlay() {
        session.clear();
        startLoading();
        return;
    }

    @SuppressLint("NewApi")
    protected void requestStoragePermission()
    {
        // Request code 3 is matched in onRequestPermissionsResult; nothing is requested once the
        // permission is granted.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            requestPermissions(
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
            return;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String googleId;

        try {
            // Any negative resultCode, which includes RESULT_OK (-1), ends handling here for every
            // request except 1. Request 0 with billing also reloads the current page with false.
            if (resultCode < 0 && requestCode != 1) {
                playState = 0;
                if (requestCode == 0 && session.getBilling() != null) {
                    webView.reloadUrl(webView.getUrl(), false);
                }
                return;
            }

            switch (requestCode) {
                case 1:
                    //---BILLING結果
                    if (resultCode == 1) {
                        if (session.getBilling() != null) {
                            session.getBilling().onPurchased();
                        }
                    } else {
                        logDebug(webView.getUrl());
                        webView.reloadUrl(webView.getUrl(), true);
                    }
                    break;
                case 2:
                    // playState 3 (MD button) sends the terminal id and the extra true argument;
                    // other paths start without a terminal id.
                    if (playState == 3) {
                        googleId = data.getStringExtra("googleId");
                        play.start(startFinishedListener, session.getAuthCode(), session.getTerminalId(), googleId, true);
                    } else {
                        googleId = data.getStringExtra("googleId");
                        play.start(startFinishedListener, session.getAuthCode(), null, googleId);
                    }
                    break;
                case 3:
                    // Request 3 discards the session before starting again with the returned
                    // Google id.
                    session.clear();

                    googleId = data.getStringExtra("googleId");
                    play.start(startFinishedListener, session.getAuthCode(), null, googleId, true);
                    break;
                case 4:
                    //---アカウント連携処理結果　成功
                    if (resultCode == 200 || resultCode == 201) {
                        String pattern = getString(R.string.SGP_MSG_INFO_ACCOUNT_LINKED);
                        String accountName = session.getAuthName();

                        if (accountName != null && accountName.trim().length() > 0) {
                            SgpUtility.showMessageDialog(hostActivity, String.format(pattern, accountName));
                        }
                    }
                    break;
                case 5:
                    webView.reloadUrl(webView.getUrl(), true);
                    break;
            }
        } catch (Exception e) {
            if (config.isDebug())
                logError("SgpWebviewActivity.onActivityResult: error :" + e.getMessage());
            // Any failure above, such as null data on a login result, shows the generic error with
            // CODE:AP500 in a dialog that leads to returnToTitle.
            showError("AP", 500);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Opens the options menu only while a wait or first-play layout has set the flag.
        if (showingWaitScreen) {
            hostActivity.openOptionsMenu();
        }
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 3:
                //--- 外部ストレージアクセス
                if( grantResults.length > 0 ) {
                    boolean isAllOk = true;

                    for(int granted:grantResults) {
                        if( granted != PackageManager.PERMISSION_GRANTED ) {
                            isAllOk = false;
                            break;
                        }
                    }

                    if( !isAllOk ) {
                        SgpUtility.showDialog(this, new CloseActivityListener(this), getString(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE));
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Music resumes on both resume and restart; the calls are skipped while no web view
        // exists.
        if (webView != null && webView.jsInterface != null)
            webView.jsInterface.resumeMusic();

        if (reloadOnResume) {
            reloadOnResume = false;
            if (session.getAdManager() != null && session.getAdManager().isReloadRequired()) {
                webView.reload();
            }
        }

        // Arms onWindowFocusChanged to run the delayed handler once after this resume.
        focusPending = true;

        if (webView != null) {
            try {
                // The web view's onResume is looked up and invoked by reflection; any failure is
                // only printed.
                webView.getClass().getMethod("onResume").invoke(webView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (webView != null && webView.jsInterface != null)
            webView.jsInterface.resumeMusic();
    }

    @Override
    public void onPause() {
        if (webView != null) {
            try {
                // Pauses the web view by reflection, then pauses music, and calls super.onPause
                // last.
                webView.getClass().getMethod("onPause").invoke(webView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isFinishing()) {
        }

        if (webView != null && webView.jsInterface != null)
            webView.jsInterface.pauseMusic();

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Tears the web view down before super.onDestroy: releases the script interface, stops
        // loading, detaches both clients and the context menu, destroys it, then nulls the field
        // so later callbacks skip it.
        if (webView != null) {
            if (webView.jsInterface != null) {
                webView.jsInterface.release();
            }

            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            this.unregisterForContextMenu(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onLowMemory() {
    }

    /**
     * Shows a message dialog and dismisses it at once; it is posted 500 ms after focus returns
     * following a resume.
     */
    class ScreenCorrectionHandler implements Runnable {

        @Override
        public void run() {
            Dialog dlg = SgpUtility.showMessageDialog(hostActivity, "Resume!");
            dlg.dismiss();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && focusPending) {

            focusPending = false;
            // A Handler made without arguments posts to the current thread's looper, the UI thread
            // here, so the dialog is built on the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new ScreenCorrectionHandler(), 500);
        }
    }
}
