package com.solrodex.sgp;

import android.content.DialogInterface;

class SgpUtility$SgpChoiceDialog$1 implements DialogInterface.OnClickListener {

    SgpUtility.SgpChoiceDialog choiceHolder;
    CharSequence[] items;

    public void onClick(DialogInterface dlg, int t) {
        // Ignores indexes outside items; a valid one stores that item's text as the current
        // choice.
        if(t >= 0 && t < items.length) {
            choiceHolder.selectedItem = items[t].toString();
        }
    }
}
