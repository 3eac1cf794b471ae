/*
 * Touch listener that hands every event to MainActivity.onWebViewTouch. The returned boolean
 * decides whether the event is consumed.
 */
package com.elrobex.tv;

import android.view.MotionEvent;
import android.view.View;

public final class MainTouchListener implements View.OnTouchListener {

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return MainActivity.onWebViewTouch(view, motionEvent);
    }
}
