package com.solrodex.sgp;

import android.content.DialogInterface;

class SgpUtility$SgpChoiceDialog$3 implements DialogInterface.OnClickListener {

    SgpUtility.SgpChoiceDialog choiceHolder;
    SgpUtility.onChoiceDialogFinishedListener listener;

    public void onClick(DialogInterface dlg, int t) {
        if(listener != null) {
            // Reports the held choice, which is null if nothing was clicked, then cancels the
            // dialog.
            listener.onChoiceSelected(choiceHolder.selectedItem);
        }
        dlg.cancel();
    }
}
