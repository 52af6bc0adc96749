/*
 * When OK is pressed, passes the holder's current selection to the listener, which is null if
 * nothing was tapped, and then cancels the dialog.
 */
package com.solrodex.sgp;

import android.content.DialogInterface;

class SgpChoiceOkListener implements DialogInterface.OnClickListener {

    SgpUtility.SgpChoiceDialog choiceHolder;
    SgpUtility.onChoiceDialogFinishedListener listener;

    public void onClick(DialogInterface dialog, int which) {
        if(listener != null) {
            listener.onChoiceSelected(choiceHolder.selectedItem);
        }
        dialog.cancel();
    }
}
