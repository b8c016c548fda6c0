/*
 * Hosts the app's screens: one container whose fragment the menu buttons swap, reusing lazily
 * built screens and making a fresh draw view for each date. The companion holds date helpers that
 * turn yyyy-MM-dd strings into Thai or English display forms, and it lists the recent draw dates
 * that become datelist and curdate. Ticket checks flow from typed text or a scanned code into
 * chklot, which takes results from the cache or the feed and hands them to chklot_act to match
 * against winlist. Purchases go through Billing and update isvip in memory.
 */
package com.talmedor.lotto

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import billing.Billing
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * The only activity of the menu: shows the latest draw (f_main) and swaps the other screens into
 * framebox. Draws fall on the 1st and the 16th of each month.
 */
class Main : AppCompatActivity() {
    companion object {
        const val ALARM_FETCH = 1
        const val ALARM_LOT = 2
        const val ALARM_LOT_BEGIN = 3
        const val ALARM_LOT_CHANGE = 4
        /**
         * Every draw notice posts under this one id, so a newer notice replaces the one still
         * shown.
         */
        const val NOTI_LOT = 1
        const val NOTICHANNEL_TOPNUM = "topnum"
        const val NOTICHANNEL_LOT = "lot"
        /**
         * These request codes let onRequestPermissionsResult and onActivityResult recognise their
         * own callbacks.
         */
        private const val REQ_QRSCAN = 1
        private const val REQ_CAMERA = 2

        /**
         * Groups thousands: 6000000 becomes "6,000,000", as in the result alerts.
         */
        val decimalFormat = DecimalFormat("#,###")
        /**
         * Index 0 is empty, so a month number from 1 to 12 indexes its name directly.
         */
        val thaimonthlist = arrayOf("", "มกราคม", "กุมภาพันธ์", "มีนาคม", "เมษายน", "พฤษภาคม", "มิถุนายน",
            "กรกฎาคม", "สิงหาคม", "กันยายน", "ตุลาคม", "พฤศจิกายน", "ธันวาคม")
        private val thaishortmonthlist = arrayOf("", "ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.",
            "ก.ค.", "ส.ค.", "ก.ย.", "ต.ค.", "พ.ย.", "ธ.ค.")
        private val engmonthlist = arrayOf("", "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December")
        private val ymd_patt = Regex("""^([0-9]{4})-([0-9]{2})-([0-9]{2})$""")

        /**
         * Checks the shape only: a month of 13 passes here, but ymd rejects it.
         */
        fun is_ymd(date: String) = ymd_patt.matches(date)

        /** Year, month and day of a yyyy-MM-dd date. */
        private fun ymd(date: String): IntArray? =
            ymd_patt.find(date)?.groupValues?.drop(1)?.map { it.toInt() }?.toIntArray()?.takeIf { it[1] in 1..12 }

        /** "2024-01-16" gives "16 ม.ค. 67": Thai short month and the last two digits of the Buddhist year. */
        fun thaishortdate(date: String): String {
            // A string that is not a valid date comes back unchanged rather than failing.
            val d = ymd(date) ?: return date
            // The Buddhist year is the Gregorian year plus 543. For 2024 that gives 2567, and %02d
            // of 2567 % 100 prints 67; a result of 2500 would print 00.
            return "${d[2]} ${thaishortmonthlist[d[1]]} " + String.format(Locale.US, "%02d", (d[0] + 543) % 100)
        }

        /** "2024-01-16" gives "16 Jan 2024". */
        fun engshortdate(date: String): String {
            val d = ymd(date) ?: return date
            // take(3) shortens the English name, so January gives Jan.
            return "${d[2]} ${engmonthlist[d[1]].take(3)} ${d[0]}"
        }

        /** The n latest draw dates on or before today, newest first. */
        fun drawdates(today: Calendar, n: Int = 24): List<String> {
            var y = today.get(Calendar.YEAR)
            var m = today.get(Calendar.MONTH) + 1
            // Starts at the latest draw on or before today: the 20th maps to the 16th of the same
            // month, and the 10th maps to the 1st.
            var d = if (today.get(Calendar.DAY_OF_MONTH) >= 16) 16 else 1
            val list = ArrayList<String>()
            while (list.size < n) {
                list.add(String.format(Locale.US, "%04d-%02d-%02d", y, m, d))
                // Steps back one draw at a time: from the 16th to the 1st of the same month, and
                // from the 1st to the 16th of the month before. Starting from 2024-01-10, the list
                // runs 2024-01-01, 2023-12-16, 2023-12-01, and so on.
                if (d == 16) d = 1
                else {
                    d = 16
                    // --m decrements before the test, so January's 1 becomes 0 and wraps to
                    // December of the previous year.
                    if (--m == 0) { m = 12; y-- }
                }
            }
            return list
        }
    }

    /** One prize: its amount in baht and its name string. */
    class WinItem(val amt: Int, val name: Int)

    /**
     * The linked map keeps this order, so a ticket that wins several prizes lists them in this
     * order in the alert. The keys are the field names in the results JSON.
     */
    val winlist = linkedMapOf(
        "s1" to WinItem(6000000, R.string._1st_prize),
        "n1" to WinItem(100000, R.string._1st_side_prize),
        "s2" to WinItem(200000, R.string._2nd_prize),
        "s3" to WinItem(80000, R.string._3rd_prize),
        "s4" to WinItem(40000, R.string._4th_prize),
        "s5" to WinItem(20000, R.string._5th_prize),
        "f3" to WinItem(4000, R.string.first_3_digits_prize),
        "b3" to WinItem(4000, R.string.last_3_digits_prize),
        "b2" to WinItem(2000, R.string.last_2_digits_prize)
    )

    /**
     * Built once from the clock when the activity is created, so a Main that stays open past a
     * draw keeps the older list.
     */
    val datelist: List<String> = drawdates(Calendar.getInstance())
    /**
     * The newest draw; the first screen shows it and scanned tickets are checked against it.
     */
    val curdate: String = datelist[0]
    /**
     * Set from Billing in onCreate and again when a vip_ purchase succeeds; nothing else in this
     * class writes it.
     */
    var isvip = false
    var f_main: F_pastshow? = null
    /**
     * Built on first use and then reused, so these screens keep their instances across menu taps;
     * pastshow makes a new draw view each time.
     */
    private val f_pastlist by lazy { F_pastlist(this) }
    private val f_lotstat by lazy { F_lotstat(this) }
    private val f_vip by lazy { F_vip(this) }
    private val f_donate by lazy { F_donate(this) }

    val dpscale: Float
        get() = resources.displayMetrics.density

    /**
     * Truncates the result: 10 dp at density 2.625 gives 26.25, so 26 px.
     */
    fun dp2px(dp: Int): Int = (dp * dpscale).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fonts must be set before anything reads AppStyle, because reading an unset lateinit
        // throws; !! turns a missing font into a crash here.
        AppStyle.font = ResourcesCompat.getFont(this, R.font.font)!!
        AppStyle.font_bold = ResourcesCompat.getFont(this, R.font.font_bold)!!
        // Either subscription makes the user a VIP. This is read before the layout and the
        // fragments are made.
        isvip = Billing.owns("vip_monthly") || Billing.owns("vip_yearly")
        setContentView(R.layout.main)
        findViewById<View>(R.id.menubt_main).setOnClickListener { fragment_back_to_main() }
        findViewById<View>(R.id.menubt_pastlist).setOnClickListener { show(f_pastlist) }
        findViewById<View>(R.id.menubt_lotstat).setOnClickListener { show(f_lotstat) }
        findViewById<View>(R.id.menubt_vip).setOnClickListener { show(f_vip) }
        findViewById<View>(R.id.menubt_donate).setOnClickListener { donate() }
        FetchAlarm.setFetchAlarm(this)
        // f_main must exist before fragment_back_to_main, which dereferences it with !!.
        f_main = F_pastshow(this).also { it.setdate(curdate) }
        fragment_back_to_main()
    }

    private fun show(f: Fragment) {
        // replace drops whatever screen framebox held. commit runs asynchronously, which is why
        // the tests idle the looper after a menu tap.
        supportFragmentManager.beginTransaction().replace(R.id.framebox, f).commit()
    }

    fun fragment_back_to_main() = show(f_main!!)

    fun pastshow(date: String) = show(F_pastshow(this).also { it.setdate(date) })

    fun donate() = show(f_donate)

    /** "2024-01-16" gives "16 มกราคม 2567" under a Thai locale, else "16 January 2024". */
    fun localedate(date: String): String {
        val d = ymd(date) ?: return date
        // Only the first configured locale counts. Under Thai, the year is shown in the Buddhist
        // era, so 2024 appears as 2567.
        return if (ConfigurationCompat.getLocales(resources.configuration)[0]?.language == "th") "${d[2]} ${thaimonthlist[d[1]]} ${d[0] + 543}"
        else "${d[2]} ${engmonthlist[d[1]]} ${d[0]}"
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    fun alert(msg: String) {
        AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, null).show()
    }

    /** Checks a six-digit ticket against the results of date, from the cache or the feed. */
    fun chklot(num: String, date: String, x: Int, y: Int) {
        // The number must be exactly six digits; 12345 and 12345a are both rejected before any
        // lookup.
        if (!Regex("^[0-9]{6}$").matches(num)) {
            alert(getString(R.string.please_enter_6_numbers_to_check_lottery))
            return
        }
        // Results cached under "lot" plus the date in the pastshow preferences avoid a network
        // call. A cached value that does not parse falls through to a fetch.
        val cache = getSharedPreferences("pastshow", MODE_PRIVATE).getString("lot$date", null)
        val json = cache?.let { PJTool.json_decode_to_object(it) }
        if (json != null) {
            chklot_act(num, json)
            return
        }
        // The timestamp in seconds makes the URL different on every call.
        val u = "https://lotto-feed.example/data/$date.json?r=${System.currentTimeMillis() / 1000}"
        // The request is asynchronous, so the success and error lambdas run later. A body that is
        // not JSON gets the try-again toast.
        PJAsyncHttpRequest(this, u, PJAsyncHttpRequest.Method.GET, { res ->
            val j = PJTool.json_decode_to_object(res)
            if (j == null) toast(getString(R.string.cannot_load_data_now) + ", " + getString(R.string.try_agian_later_))
            else chklot_act(num, j)
        }, { toast(it) }).send()
    }

    private fun chklot_act(num: String, lot: JSONObject) {
        // Without a first prize the draw is treated as unfinished, whatever other fields are
        // present.
        if (lot.optString("s1", "").isEmpty()) {
            alert(getString(R.string.please_check_again_after_all_prizes_drawn_))
            return
        }
        // Each prize compares part of the ticket: the first three digits for f3, the last three
        // for b3, the last two for b2, and all six otherwise. Each field is split on commas and
        // trimmed, so "321, 777" still matches 321. For example, 654321 wins b3 with 321 and b2
        // with 21.
        val won = winlist.filter { (code, _) ->
            val part = when (code) {
                "f3" -> num.take(3)
                "b3" -> num.takeLast(3)
                "b2" -> num.takeLast(2)
                else -> num
            }
            lot.optString(code, "").split(",").map { it.trim() }.contains(part)
        }.values
        if (won.isEmpty()) {
            alert(getString(R.string.x_dose_not_match_any_prize, num))
            return
        }
        // Builds one line per prize, with the amount grouped by thousands: 4000 becomes "4,000".
        val lines = won.joinToString("\n") {
            getString(it.name) + " " + decimalFormat.format(it.amt) + " " + getString(R.string.baht)
        }
        alert(getString(R.string.x_won_the_x, num, lines))
    }

    fun qrshow() {
        // Without camera permission it asks first; when the permission is granted, the callback
        // calls qrshow again to open the scanner.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
            return
        }
        startActivityForResult(Intent(this, QRscan::class.java), REQ_QRSCAN)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA) return
        // An empty result, as after a cancelled request, counts as a refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) qrshow()
        else toast(getString(R.string.you_have_not_allow_camera__))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_QRSCAN || resultCode != RESULT_OK) return
        // Takes the first run of six digits anywhere in the scanned text: "LOT 22 654321 01" gives
        // 654321.
        val num = Regex("[0-9]{6}").find(data?.getStringExtra("qrtext") ?: "")?.value
        // Text with no six-digit run gets the unreadable-code alert. A number that is found is
        // always checked against curdate, never an older draw.
        if (num == null) alert(getString(R.string.cannot_read_this_qrcode_))
        else chklot(num, curdate, -1, -1)
    }

    fun youtube_play(youtube_id: String?) {
        startActivity(Intent(this, Youtube::class.java).putExtra("youtube_id", youtube_id).putExtra("isvip", isvip))
    }

    fun sharelink() {
        val text = getString(R.string.sharetext__) + "\nhttps://play.google.com/store/apps/details?id=$packageName"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, getString(R.string.share_this_app_)))
    }

    fun rate_this_app() {
        // The market scheme opens the store app. When nothing on the device handles it, the https
        // page is used instead.
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        if (intent.resolveActivity(packageManager) == null) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
        }
        startActivity(intent)
    }

    fun rate_inapp(stars: Int) = toast(getString(R.string.thank_you_for_rating_x_star, stars))

    /** Buys product_id through the store; vip_* products make this user a VIP. */
    fun purchase(product_id: String) {
        // The callback decides by product id: only vip_ products set isvip, and only in memory. A
        // new Main reads ownership from Billing again in onCreate.
        Billing.purchase(product_id) { paid ->
            if (!paid) {
                alert(getString(R.string.cannot_purchase))
            } else if (product_id.startsWith("vip_")) {
                isvip = true
                alert(getString(R.string.you_can_start_vip_using_this_app_now))
            } else {
                alert(getString(R.string.thank_you_for_support_us_))
            }
        }
    }
}
