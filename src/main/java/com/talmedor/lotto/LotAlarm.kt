/*
 * Turns a broadcast from the draw-time alarm into a notification. The receiver only picks the
 * texts. The shared lot_notify helper, which the other draw receivers also use, makes sure the
 * channel exists, builds a tap action back to Main and posts under one fixed id, so each new draw
 * notice replaces the one still shown.
 */
package com.talmedor.lotto

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/** Fires at the draw time that FetchAlarm.alert_set stored: the results are out. */
class LotAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        lot_notify(context, context.getString(R.string.thai_government_lottery_results_), context.getString(R.string.check_lottery_))
    }
}

/** Posts a draw notification under NOTI_LOT that opens Main. */
internal fun lot_notify(context: Context, title: String, msg: String) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Channels exist only from API 26. Re-creating an existing channel does not make a second one,
    // so this can run on every post.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        nm.createNotificationChannel(NotificationChannel(Main.NOTICHANNEL_LOT, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
    }
    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. CLEAR_TOP clears
    // any activities stacked above an existing Main in the task.
    val open = PendingIntent.getActivity(context, 0, Intent(context, Main::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val builder = NotificationCompat.Builder(context, Main.NOTICHANNEL_LOT)
        .setSmallIcon(R.drawable.lotto_noti)
        .setContentTitle(title)
        .setContentText(msg)
        .setContentIntent(open)
        .setAutoCancel(true)
    nm.notify(Main.NOTI_LOT, builder.build())
}
