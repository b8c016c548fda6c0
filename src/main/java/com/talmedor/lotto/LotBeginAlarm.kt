/*
 * Receives the early alarm and posts the live-drawing notice through lot_notify, replacing any
 * earlier draw notification.
 */
package com.talmedor.lotto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires 5 hours before the draw time. */
class LotBeginAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        lot_notify(context, context.getString(R.string.thai_government_lottery_results_), context.getString(R.string.watch_live_drawing_))
    }
}
