/*
 * Reads the title and message stored in the "app" preferences and posts them through lot_notify;
 * if a key is missing, that text is empty.
 */
package com.talmedor.lotto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Shows the draw-date change notice that FetchAlarm.alert_lotchange_set stored. */
class LotChangeAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pref = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)
        lot_notify(context, pref.getString("lotchange_noti_title", "") ?: "", pref.getString("lotchange_noti_msg", "") ?: "")
    }
}
