/*
 * Recolors a spinner's displayed text black each time an item is selected and does nothing when
 * the selection is cleared.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final DebugSmartNetworkingFragment fragment;

    SpinnerItemSelectedListener(DebugSmartNetworkingFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Force the selected spinner text to black
        if (0 != parent.getChildCount()) {
            ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
