package com.solrodex.sgp.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;

/**
 * Shows a notification's message, with its image when the "image_url" extra names one, and
 * closes with the dialog's button. The activity is its own dialog listener.
 */
public class SgpMypageActivity extends SgpBaseActivity implements SgpUtility.onDialogFinishedListener {

    private String message = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getIntent().getStringExtra("message");
        String imageUrl = getIntent().getStringExtra("image_url");
        // A missing or empty URL shows the message at once, with no download.
        if (imageUrl == null || imageUrl.length() == 0) {
            showMessage(null);
        } else {
            // The last path segment, for example "notice.png" from ".../img/notice.png". It is
            // null when the path is empty.
            String imageName = Uri.parse(imageUrl).getLastPathSegment();
            // The message appears only when the download ends. A failed download shows it without
            // an image.
            new SgpHttp(this).loadImage(new MypageImageListener(this, imageName), imageUrl);
        }
    }

    /**
     * Entry point for MypageImageListener. The image name is not needed here.
     */
    static void onImageLoaded(SgpMypageActivity activity, String imageName, Bitmap bitmap) {
        activity.showMessage(bitmap);
    }

    /**
     * @param bitmap bitmap the image, or null when there is none (the message is shown alone)
     */
    private void showMessage(Bitmap bitmap) {
        // No message and no image shows no dialog, so there is nothing to wait for.
        if (SgpUtility.showImageDialog(this, this, message, bitmap, config.getAppTitle()) == null) {
            finish();
        }
    }

    @Override
    public void onDialogFinished(int index) {
        // Any button closes the screen.
        finish();
    }
}
