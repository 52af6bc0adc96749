package com.solrodex.sgp.common;

import android.content.DialogInterface;

import com.solrodex.sgp.SgpUtility;

/**
 * Confirm-dialog listener that acts only on the positive button.
 */
public abstract class OnConfirmCheckClickListener implements SgpUtility.onDialogFinishedListener {

    @Override
    public void onDialogFinished(int index) {
        // Negative, neutral and any other index are ignored, so dismissing the dialog does
        // nothing.
        if (index == DialogInterface.BUTTON_POSITIVE) {
            onPositiveClick();
        }
    }

    public abstract void onPositiveClick();
}
