/*
 * Stores the tapped adapter row's "item" value in the shared choice holder; a row whose map is
 * null leaves the earlier selection in place.
 */
package com.solrodex.sgp;

import android.content.DialogInterface;
import android.widget.ListAdapter;

import java.util.Map;

class SgpChoiceAdapterListener implements DialogInterface.OnClickListener {

    SgpUtility.SgpChoiceDialog choiceHolder;
    ListAdapter adapter;

    @SuppressWarnings("unchecked")
    public void onClick(DialogInterface dialog, int which) {
        Map<String, String> item = (Map<String, String>) adapter.getItem(which);
        if(item != null) {
            choiceHolder.selectedItem = item.get("item");
        }
    }
}
