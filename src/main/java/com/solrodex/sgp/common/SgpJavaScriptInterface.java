/*
 * Exposes methods to JavaScript running in the app's web view. Those marked @JavascriptInterface
 * can be called from the page, while pauseMusic, resumeMusic, loadSounds and release are for Java
 * callers. Sound calls go to the sound manager taken from the shared app bean, network and dialog
 * calls go to SgpUtility, and account linking starts an OAuth flow from the activity. release
 * hands the sound manager back to the app bean and clears the field, so the sound methods expect
 * release not to have been called.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

public class SgpJavaScriptInterface {
    
    private SgpBaseActivity activity = null;
    private SgpAppBean appBean = null;
    private SgpSoundManager soundManager = null;
    
    public SgpJavaScriptInterface(SgpBaseActivity activity) {
        this.activity = activity;
        appBean = SgpAppBean.getInstance(this.activity);
        // The sound manager comes from the app bean instead of being created here, so this
        // interface does not own it.
        soundManager = appBean.getSoundManager(this.activity) ;
    }

    /**
     * play a short sound.
     * @param name name of file in raw directory. ex) number_beep.mp3
     */    
    @JavascriptInterface
    public void playSe(String name) {
        soundManager.playSound(name);        
    } 
    
    /**
     * play a music sound with repeat.
     * @param name name of file in raw directory. ex) number_beep.mp3
     */    
    @JavascriptInterface
    public void playMusic(String name) {
        soundManager.setBgm(name, true);        
    }

    /**
     * stop a music sound.
     */    
    @JavascriptInterface
    public void stopMusic() {
        soundManager.stopBgm();        
    }    

    /**
     * stop all playing sound
     */    
    @JavascriptInterface
    public void stopAllSounds() {
        soundManager.stopAllSounds();
    }

    /**
     * pause music sound
     */
    public void pauseMusic() {
        soundManager.pauseBgm();
    }

    /**
     * resume music sound
     */
    public void resumeMusic() {
        soundManager.resumeBgm();
    }
    
	/**
	 * load sounds to playing.
     * @param names names of files in raw directory.
	 */
    public void loadSounds(String names[]) {
        // A null or empty array loads nothing; each name is only queued for loading and is not
        // played when its load completes.
        if (names != null && names.length > 0) {
            for (int i = 0; i < names.length; i++ ) {
                soundManager.preloadSound(names[i]);
            }
        }
    }
    
    /**
     * release resources.
     */
    public void release() {
        appBean.releaseSoundManager();
        // Clearing the field drops this interface's reference after the app bean has released the
        // manager.
        soundManager = null;
    }


	@JavascriptInterface
	public boolean checkNetworkState(boolean shutdownApp) {
		// The page's shutdownApp flag is passed along with true as the third argument, and the
		// result goes back to the page.
		return SgpUtility.checkNetworkState(this.activity, shutdownApp, true);
	}


    @JavascriptInterface
    public boolean isFeatureEnabled() {
        return SgpUtility.isSoundEnabled(this.activity);
    }
    
	@JavascriptInterface
    public void checkAccountLink(){
		String authName = appBean.getAuthName();
		// A missing or empty auth name means no account is linked yet, so linking starts;
		// otherwise the dialog shows the linked name in the message's format slot.
		if(authName == null || authName.length() == 0){
			SgpUtility.startOauthLink(activity);
		}else{
			String msg = activity.getString(R.string.SGP_MSG_ERR_ACCOUNT_LINKED);
			SgpUtility.showMessageDialog(this.activity, String.format(msg, authName));
		}		
	}
    
	final void openAccountLink(){
		SgpUtility.startOauthLink(activity);
	}

    @JavascriptInterface
    public void linkAccount(){
		// Acts only when the activity's class name is exactly that of SgpWebviewActivity, so a
		// subclass of it does nothing here.
		if (activity.getClass().getName().compareTo(SgpWebviewActivity.class.getName()) == 0) {
			String uid = appBean.getAuthCode();
			String authName = appBean.getAuthName();
			
			// ask for confirmation when an auth code exists but no account is linked yet
			if(uid != null && uid.length() > 0 && (authName == null || authName.length() == 0)){
				OnConfirmCheckClickListener listener = new OnConfirmCheckClickListener(){
					@Override
					public void onPositiveClick() {
						openAccountLink();
					}};
				SgpUtility.showConfirmDialog(activity, listener, activity.getString(R.string.SGP_MSG_CONFIRM_LINK));
			}else{
				openAccountLink();
			}
		}
    }
    
    @JavascriptInterface
    public void showAppInfo(){
    	SgpUtility.showAppInfo(this.activity);
    }
    
    
    @JavascriptInterface
    public void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(text);
    }

    @JavascriptInterface
    public void playMovie(String url) {
        Intent intent = new Intent(activity.getApplication(), SgpMovieActivity.class);
        // A null or blank url leaves play_file unset, so the movie activity receives only the
        // request code.
        intent.putExtra("request_code", 1);
        if (url != null && url.trim().length() > 0) {
            intent.putExtra("play_file", url);
        }
        activity.startActivity(intent);
    } 

    @JavascriptInterface
    public void closeWebviewDialog() {
        // Does nothing when the app bean holds no web view dialog.
        if (appBean.getWebviewDialog() != null) {
            appBean.getWebviewDialog().close();
        }
    }
}
