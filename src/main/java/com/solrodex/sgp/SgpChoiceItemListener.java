/*
 * Stores the tapped entry's text in the shared choice holder and ignores indexes outside the item
 * array.
 */
package com.solrodex.sgp;

import android.content.DialogInterface;

class SgpChoiceItemListener implements DialogInterface.OnClickListener {

    SgpUtility.SgpChoiceDialog choiceHolder;
    CharSequence[] items;

    public void onClick(DialogInterface dialog, int which) {
        if(which >= 0 && which < items.length) {
            choiceHolder.selectedItem = items[which].toString();
        }
    }
}
