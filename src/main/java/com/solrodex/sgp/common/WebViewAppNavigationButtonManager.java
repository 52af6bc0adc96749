/*
 * Binds a row of image buttons to URL strings taken from a string array named in the layout
 * attributes. The first child must be a LinearLayout whose children are ImageButtons, one per URL.
 * Binding happens when the view attaches to a window or when setUrlStrings is called, and only if
 * the counts match. A click plays the configured button sound and saves the current page in the
 * app bean. Then, by the URL's prefix, it starts an activity, runs a web view function, or loads a
 * configured page with the app bean's query string appended.
 */
package com.solrodex.sgp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;

public class WebViewAppNavigationButtonManager extends RelativeLayout {

    private static String activityPrefix    = "activity:";
    private static String functionPrefix    = "function:";
    private String        urlStrings[]      = null;
    private SgpWebView    webView           = null;
    private NavigationButton buttons[]      = null;
    private String        buttonSound       = null;
    
    public WebViewAppNavigationButtonManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The array comes from the urlStringArray attribute with no namespace; without that
        // attribute resId is -1 and getStringArray throws.
        int resId = attrs.getAttributeResourceValue(null, "urlStringArray", -1);
        urlStrings = getResources().getStringArray(resId);
        SgpConfig cfg = SgpConfig.getInstance(context);
        buttonSound = cfg.getValue("BUTTON_SOUND");
        // The sound name is dropped when no raw resource has it, so clicks then play nothing.
        if(buttonSound != null && cfg.getResourceId(buttonSound, "raw") <= 0){
            buttonSound = null;
        }
    }

    public WebViewAppNavigationButtonManager(Context context) {
        // Leaves urlStrings and buttonSound null, so no button is bound until setUrlStrings is
        // called.
        super(context);
    }

    private void createButtons() {
        LinearLayout layout = (LinearLayout)getChildAt(0);
        int count = layout.getChildCount();
        // A count mismatch, e.g. four buttons and three URLs, binds nothing and leaves earlier
        // bindings as they were.
        if (urlStrings != null && count == urlStrings.length) {
            buttons = new WebViewAppNavigationButtonManager.NavigationButton[count];

            for (int i = 0; i < count; i++) {
                ImageButton v = (ImageButton)layout.getChildAt(i);
                buttons[i] = new NavigationButton(v, urlStrings[i]);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
       super.onAttachedToWindow();
       createButtons();       
    }
    
    public final void setUrlStrings(String urlStrings[]) {
        this.urlStrings = urlStrings;
        createButtons();
    }

    public final void setWebView(SgpWebView webView) {
        this.webView = webView;
    }
    
    private class NavigationButton implements OnClickListener {

        private ImageButton button  = null;
        private String      url     = "";

        private NavigationButton(ImageButton button, String url) {
            this.button = button;
            if (this.button != null) {
                this.button.setOnClickListener(this);
            }
            
            this.url = url;
        }

        private void goActivity(View v, String url) {
            try {
                Activity activity = (Activity)v.getContext();
                // The text after the prefix is a full class name, e.g.
                // activity:some.pkg.MainActivity starts that class within this app's package.
                String activityName = url.substring(activityPrefix.length());
                String packageName = activity.getPackageName();
                Intent intent = new Intent();
                intent.setClassName(packageName, activityName);
                // These flags bring an existing instance of the target forward instead of stacking
                // a new one, and the current activity is finished afterwards.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                activity.finish();
            } catch (Exception e) {
                Log.d("goActivity", e.getMessage());
            }
        }
        
        private void runFunction(View v, String url) {
            try {
                String func = url.substring(functionPrefix.length());
                
                // Only two forms act: backWebPage goes back in this view's history, and text
                // starting with javascript: is loaded in the web view held by the app bean; any
                // other text is ignored.
                if (func.compareTo("backWebPage") == 0) {
                    webView.goBack();
                } else if (func.indexOf("javascript:") == 0) {
                    SgpAppBean appBean = SgpAppBean.getInstance(v.getContext());
                    if (appBean.getWebView() != null) {
                        ((SgpWebView) appBean.getWebView()).loadPage(func);
                    }
                }
                
            } catch (Exception e) {
                Log.d("goActivity", e.getMessage());
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks do nothing until setWebView has been called and the button has a non-empty
            // URL.
            boolean go = (webView != null);
            go &= (url != null);
            go &= (url.length() > 0);
            
            if (go) {
                SgpAppBean appBean = SgpAppBean.getInstance(v.getContext());
                if(buttonSound != null){
                    webView.jsInterface.playSe(buttonSound);
                }
                if (appBean.getWebView() != null) {
                    // Saves the page being shown before the click navigates away from it.
                    appBean.setUrl(appBean.getWebView().getUrl());
                }
                
                if (url.indexOf(activityPrefix) == 0) {
                    goActivity(v, url);                    
                } else if (url.indexOf(functionPrefix) == 0) {
                    runFunction(v, url);
                } else {
                    // Other text is resolved by the config; the query string is joined with & when
                    // the result has a ? after its first character, e.g. page.html?x=1, and with ?
                    // otherwise, e.g. page.html.
                    String result = appBean.getConfig().getUrl(url);
                    
                    String params;
                    if (result.indexOf('?') > 0) {
                        params = appBean.getQueryString("&");
                    } else {
                        params = appBean.getQueryString("?");
                    }                
                    result += params;
                    appBean.setUrl(result);
                    webView.loadPage(result);
                }
            }
        }        
    }
}
