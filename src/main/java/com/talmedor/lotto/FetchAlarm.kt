/*
 * Keeps the app's draw-time alarms current and now and then posts a "hot number" notification.
 * Each broadcast runs fetch, which first gives topnum_fetch its chance and then picks one path. It
 * either re-arms a stored alert time from the "app" preferences, or downloads a JSON document (at
 * most once per 12 hours) whose nextunixtime goes to alert_set. alert_set stores that time and
 * arms a LotAlarm at it, plus a LotBeginAlarm five hours earlier when that is still ahead.
 * setFetchAlarm arms the repeating broadcast, and add_log and add_setalarm_log keep capped,
 * newest-first text logs in the same preferences file.
 */
package com.talmedor.lotto

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.talmedor.lotto.Main.Companion.ALARM_FETCH
import com.talmedor.lotto.Main.Companion.ALARM_LOT
import com.talmedor.lotto.Main.Companion.ALARM_LOT_BEGIN
import com.talmedor.lotto.Main.Companion.ALARM_LOT_CHANGE
import com.talmedor.lotto.Main.Companion.NOTICHANNEL_TOPNUM
import com.talmedor.lotto.Main.Companion.NOTI_LOT
import com.talmedor.lotto.Main.Companion.engshortdate
import com.talmedor.lotto.Main.Companion.is_ymd
import com.talmedor.lotto.Main.Companion.thaishortdate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.random.Random
import org.json.JSONException
import org.json.JSONObject

/**
 * Receiver for the repeating broadcast that setFetchAlarm arms under request code ALARM_FETCH.
 */
class FetchAlarm : BroadcastReceiver() {

    /**
     * The intent's contents are ignored, so every delivery runs the same fetch path.
     */
    override fun onReceive(context: Context, intent: Intent) {
        fetch(context)
    }

    companion object {

        val TAG = "FetchAlarm"

        /**
         * Picks exactly one outcome, in this order: the fixed-window override, re-arming a future
         * stored alert, skipping under the 12-hour throttle, or a network fetch.
         */
        fun fetch(context: Context) {
            Log.i(TAG, "fetch: +++++++++++++++")
            // Epoch seconds, the same unit as every stored time and every alarm value in this
            // file.
            val unix_time_now = System.currentTimeMillis() / 1000
            val pref = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)
            // Defaults to 0 when no fetch has ever run, so the throttle below never blocks the
            // first fetch.
            val last_exec = pref.getLong("background_fetch_last", 0)
            val lotalerttime = pref.getLong("lotalerttime", 0)

            // Runs on every call whichever branch follows; its own random, preference, hour and
            // ten-day gates decide whether anything happens.
            topnum_fetch(context)
            // A stored alert time inside this fixed range is replaced by the fixed time
            // 1589619600. The change notice is armed only while now is before 1585731600, and the
            // method returns without any network request.
            if (lotalerttime in 1588755599..1589619599){
                Log.i(TAG, add_log(context, "RUN>CHANGE TO 2020-05-16 16:00"))
                alert_set(context, 1589619600)
                if(unix_time_now < 1585731600)
                    alert_lotchange_set(context, 1585731600,
                        "มีการเลื่อนวันออกหวย",
                        "เลื่อนวันออกรางวัลงวดวันที่ 1 เมษายน 2563 ไปออกในวันที่ 16 พฤษภาคม 2563")
                return
            }
            // A future alert already on record is armed again with the same time; alert_set then
            // finds it unchanged and skips the preference write.
            if (lotalerttime > unix_time_now) {
                Log.i(TAG, add_log(context, "RUN>EXISTS"))
                alert_set(context, lotalerttime)
                return
            }
            // Twelve hours is 43,200 s. For example, a fetch stamped at t skips every call until
            // t+43,200, after which the next call fetches again.
            if (last_exec > unix_time_now - 60*60*12) {
                Log.i(TAG, add_log(context, "RUN>SKIP"))
                return
            }
            // The stamp is saved before the request is sent, so a failed or bad response also
            // holds off the next fetch for 12 hours.
            val edit = pref.edit()
            edit.putLong("background_fetch_last", unix_time_now)
            edit.apply()
            Log.i(TAG, add_log(context, "RUN>FETCH"))


            val req = PJAsyncHttpRequest(context, "https://data.example/data/app.next.json", PJAsyncHttpRequest.Method.GET,
                {
                    // Only a body starting with "{" is parsed. A parsed object without
                    // nextunixtime yields 0, which alert_set logs as NOTSET without arming
                    // anything.
                    res ->
                    if (res.startsWith("{")) {
                        var resjson: JSONObject? = null
                        try {
                            resjson = JSONObject(res)
                        } catch (e: JSONException) {
                            add_log(context, "JSON ERR")
                        }
                        if (resjson != null) {
                            val nextunixtime = resjson.optLong("nextunixtime", 0)
                            alert_set(context, nextunixtime)
                        }
                    } else {
                        add_log(context, "ERR: $res")
                    }
                },
                {
                    // Transport errors are only logged; nothing retries until a broadcast arrives
                    // after the throttle window.
                    errmessage ->
                    add_log(context, "ERR: $errmessage")
                })

            req.send()
        }

        /**
         * Sends the hot-number request only when all four gates pass: a one-in-ten random draw,
         * the noti_topnum setting, the local hour and a ten-day gap since the last such
         * notification.
         */
        fun topnum_fetch(context: Context) {
            val r = Random(System.currentTimeMillis())
            // nextInt(0, 10) returns 0 through 9, so about one call in ten continues past this
            // point.
            val ran = r.nextInt(0, 10)
            if (ran !=0) {
                return
            }

            val pref_default = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

            // A setting that was never saved counts as enabled.
            if (!pref_default.getBoolean("noti_topnum", true))
                return

            val unix_time_now = System.currentTimeMillis() / 1000
            val c = Calendar.getInstance()
            val hour = c.get(Calendar.HOUR_OF_DAY)
            // Only local hours 7 through 19 pass; for example, 19:59 continues and 20:00 returns.
            if (hour <7 ||  20<=hour) return

            val pref = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)
            val last_alert = pref.getLong("topnum_lastalert", 0)
            // Ten days is 864,000 s. topnum_lastalert is written only when a notification is
            // actually posted, so failed requests do not restart the gap.
            if (last_alert > unix_time_now - 60*60*24*10) return

            val req = PJAsyncHttpRequest(context, "https://data.example/data/app.topnum.json", PJAsyncHttpRequest.Method.GET,
                {
                    res ->
                    Log.i(TAG, "topnum_fetch: RES: $res")
                    // A body that is not a JSON object is logged and dropped, with no
                    // notification.
                    try{
                        val resjson = JSONObject(res)
                        topnum_fetch_act(context, resjson)
                    }catch (e:JSONException){
                        Log.e(TAG, "topnum_fetch: JSON ERROR: " + e.message)
                    }
                },
                {
                    errmessage ->
                    Log.e(TAG, "topnum_fetch: ERROR: $errmessage")
                }
            )
            req.send()
        }
        /**
         * Needs a topb2 array with at least 10 entries. Those entries are only logged, and the
         * notification carries just the date field, passed on as "" when absent.
         */
        internal fun topnum_fetch_act(context: Context, data: JSONObject){
            val topb2 = data.optJSONArray("topb2")
            if(topb2==null || topb2.length()<10){
                Log.i(TAG, "topnum_fetch_act: RES: INCOMPLETE TOPNUM")
                return
            }
            Log.i(TAG, "topnum_fetch_act: B2 = ${topb2.join(" ")}")
            val date = data.optString("date","")
            topnum_alert(context, date)
        }
        /**
         * Posts the hot-number notification; tapping it opens Main with the extra open=topnum.
         */
        private fun topnum_alert(context: Context, date: String){
            val pref = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)
            // Stamping here starts the ten-day gap checked in topnum_fetch.
            pref.edit().putLong("topnum_lastalert", System.currentTimeMillis()/1000).apply()
            val mainIntent = Intent(context, Main::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            mainIntent.putExtra("open", "topnum")
            // Request code 0 with FLAG_ONE_SHOT makes the tap intent usable once.
            val pendingMainIntent = PendingIntent.getActivity(context, 0, mainIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from API 26. Calling createNotificationChannel again with the
            // same id does not create a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(NOTICHANNEL_TOPNUM, "HOT NUMBER", NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.enableVibration(true)
                mNotificationManager.createNotificationChannel(notificationChannel)
            }

            // The text is the title string, plus a short date when is_ymd accepts the date. On API
            // 24+ a language-tag list starting with "th" picks the Thai format and any other picks
            // English; older APIs always use the Thai format.
            var date_str = context.getString(R.string.lucky_numbers_noti__title)
            if(is_ymd(date) ){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val curlc = context.resources.configuration.locales.toLanguageTags()
                    if ( curlc.startsWith("th"))
                        date_str += " ${thaishortdate(date)}"
                    else
                        date_str += " ${engshortdate(date)}"
                }else{
                    date_str += " ${thaishortdate(date)}"
                }
            }

            val builder = NotificationCompat.Builder(context, NOTICHANNEL_TOPNUM)
                .setSmallIcon(R.drawable.lotto_noti)
                .setContentTitle(context.getString(R.string.lucky_numbers_noti__title))
                .setContentText(date_str)
                .setContentIntent(pendingMainIntent)

            // Below API 26 there is no channel, so sound and vibration are set on the notification
            // itself. The pattern means wait 600 ms, then vibrate 600 ms.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val notiSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                builder.setSound(notiSoundUri)
                val vibrate = longArrayOf( 600, 600, )
                builder.setVibrate(vibrate)
            }

            val notification = builder.build()
            // Posting under NOTI_LOT replaces any notification currently shown with that id.
            mNotificationManager.notify(NOTI_LOT, notification)
        }

        /**
         * The first delivery comes about 10 s from now, then repeats inexactly about every 7
         * hours. The fixed request code and FLAG_UPDATE_CURRENT make a repeat call replace the
         * alarm rather than add a second one.
         */
        fun setFetchAlarm(context: Context) {
            Log.i(TAG, "setFetchAlarm: +++++++++++++++++++++++++++")
            val am = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val when_firstalarm = System.currentTimeMillis() + (1000 * 10)
            val intent_alarm = Intent(context.applicationContext, FetchAlarm::class.java)
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, when_firstalarm, AlarmManager.INTERVAL_HOUR*7, PendingIntent.getBroadcast(context.applicationContext, ALARM_FETCH, intent_alarm, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE ))

        }

        /**
         * Rejects 0, past times and times more than 60 days ahead (5,184,000 s). Otherwise it
         * records the time in lotalerttime and arms the draw alarm and, when possible, the begin
         * alarm.
         */
        @JvmStatic
        fun alert_set(context: Context, nextunixtime: Long) {

            val unix_time_now = System.currentTimeMillis() / 1000
            val fdf = SimpleDateFormat("yyyyMMddHHmm", Locale.US)
            val nexttime_string = fdf.format(Date(nextunixtime*1000))
            if (nextunixtime == 0L) {
                add_log(context, "NEXT:NOTSET")
                Log.i(TAG, "background_lotalert_set: nextunixtime nextunixtime is not set ")
                return
            }
            if (nextunixtime < unix_time_now) {
                add_log(context, "NEXT:INPAST:$nexttime_string")
                Log.i(TAG, "background_lotalert_set: nextunixtime in the past = $nextunixtime = $nexttime_string")
                return
            }
            if (nextunixtime > unix_time_now + (60*60*24*60)) { // 60day
                add_log(context, "NEXT:TOOFAR:$nexttime_string")
                Log.i(TAG, "background_lotalert_set: nextunixtime to far = $nextunixtime = $nexttime_string")
                return
            }
            Log.i(TAG, "background_lotalert_set: nexttime = $nexttime_string")

            val pref = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)

            val current_alert = pref.getLong("lotalerttime", 0)
            Log.i(TAG, "background_lotalert_set: current alert = ${fdf.format(Date(current_alert*1000))}")


            var set_alert = nextunixtime
            // lotalerttime is written only when it differs; set_alert ends up equal to
            // nextunixtime on either branch.
            if (current_alert != nextunixtime) {
                val e = pref.edit()
                e.putLong("lotalerttime", nextunixtime)
                e.apply()
            } else {
                set_alert = current_alert
            }
            add_log(context, "SET NOTI > $nexttime_string")
            add_setalarm_log(context, "SET NOTI > $nexttime_string")

            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent_alarm = Intent(context, LotAlarm::class.java)
            // Reusing request code ALARM_LOT with FLAG_UPDATE_CURRENT replaces any earlier draw
            // alarm. AlarmManager.set may be delivered late on API 19+.
            am.set(AlarmManager.RTC_WAKEUP, set_alert * 1000, PendingIntent.getBroadcast(context, ALARM_LOT, intent_alarm, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))


            // Five hours earlier is 18,000 s before the draw. For example, set_alert 100,000 gives
            // a begin time of 82,000, which is armed only if now is below 82,000; the draw alarm
            // above is armed either way.
            val  set_alert_begin = set_alert - (60*60*5)
            val set_alert_begin_date = fdf.format(Date(set_alert_begin*1000))
            if (set_alert_begin > unix_time_now){
                add_log(context, "SET BEGIN > $set_alert_begin_date")
                add_setalarm_log(context, "SET BEGIN > $set_alert_begin_date")
                val intent_alarm_begin = Intent(context, LotBeginAlarm::class.java)
                am.set(AlarmManager.RTC_WAKEUP, set_alert_begin * 1000, PendingIntent.getBroadcast(context, ALARM_LOT_BEGIN, intent_alarm_begin, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            } else{
                add_log(context, "BEGIN INPAST > $set_alert_begin_date")
                add_setalarm_log(context, "BEGIN INPAST > $set_alert_begin")
            }
        }

        /**
         * Does nothing unless alerttime is in the future. The title and message are saved under
         * lotchange_noti_title and lotchange_noti_msg before a LotChangeAlarm is armed under
         * request code ALARM_LOT_CHANGE.
         */
        @JvmStatic
        fun alert_lotchange_set(context: Context, alerttime: Long, title: String, msg: String) {
            val unix_time_now = System.currentTimeMillis() / 1000
            if (alerttime <= unix_time_now) {
                return
            }

            val pref = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)
            val e_pref = pref.edit()
            e_pref.putString("lotchange_noti_title", title)
            e_pref.putString("lotchange_noti_msg", msg)
            e_pref.apply()

            Log.i(TAG, "alert_lotchange_set: $alerttime: $title // $msg")
            add_log(context, "SET LOTCH NOTI > $alerttime")
            add_setalarm_log(context, "SET LOTCH NOTI > $alerttime")

            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent_alarm = Intent(context, LotChangeAlarm::class.java)
            am.set(AlarmManager.RTC_WAKEUP, alerttime * 1000, PendingIntent.getBroadcast(context, ALARM_LOT_CHANGE, intent_alarm, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }


        /**
         * Prepends a "MM-dd HH:mm msg" line to background_fetch_log and returns the whole log,
         * which fetch hands to Log.i. Lengths over 1000 characters are cut at the end, so the
         * oldest text goes first: with a 990-character log and a 20-character new line, the new
         * line is kept along with the first 980 characters of the old log.
         */
        @JvmStatic
        fun add_log(context: Context, msg: String): String {
            Log.i(TAG, "LOG: $msg")
            val pref = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)

            val fdp = SimpleDateFormat("MM-dd HH:mm", Locale.US)
            var oldstr = pref.getString("background_fetch_log", "")
            var newstr = fdp.format(Date()) + " " + msg + "\n" + oldstr
            if (newstr.length > 1000){
                newstr = newstr.substring(0,1000)
            }

            val e_pref = pref.edit()
            e_pref.putString("background_fetch_log", newstr)
            // commit writes synchronously and blocks until the preference is stored.
            e_pref.commit()
            return newstr
        }

        /**
         * Same prepend-and-truncate log as add_log, kept apart under background_setalarm_log so
         * that only alarm-arming entries are recorded there.
         */
        fun add_setalarm_log(context: Context, msg: String): String {
            Log.i(TAG, "LOG: $msg")
            val pref = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)

            val fdp = SimpleDateFormat("MM-dd HH:mm", Locale.US)
            var oldstr = pref.getString("background_setalarm_log", "")
            var newstr = fdp.format(Date()) + " " + msg + "\n" + oldstr
            if (newstr.length > 1000){
                newstr = newstr.substring(0,1000)
            }

            val e_pref = pref.edit()
            e_pref.putString("background_setalarm_log", newstr)
            e_pref.commit()
            return newstr
        }


    }

}
