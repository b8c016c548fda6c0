/*
 * Shows lottery number statistics for one chosen number group in three text views: one per draw
 * date, one per weekday, and one over all draws. onStart calls load, which fetches a JSON object,
 * stores it in data and renders it through show_lotstat. The group buttons call grp_set, which
 * re-renders the same data under another group key without fetching again. show_lotstat_grp turns
 * each list into styled text whose size and color scale with frequency. Two AdMob banners are
 * attached to their boxes only when main.isvip is false.
 */
package com.talmedor.lotto

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import kotlin.math.max
import kotlin.math.min
import kotlin.text.Regex

import org.json.JSONException
import org.json.JSONObject

class F_lotstat : Fragment {
    companion object {
        val TAG = "F_lotstat"
    }
    /**
     * Set by the second constructor, but onCreate always replaces it with the hosting activity, so
     * the no-argument constructor also ends up with a usable value.
     */
    private var main: Main? = null

    constructor() : super()

    constructor(main: Main) : super() {
        this.main = main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the hosting activity is not a Main; every later main!! depends on this cast.
        main = activity as Main
    }

    private var scrollbox: ScrollView? = null
    private var otext: TextView? = null // สถิติหวยออกแบบวัน
    private var wtext: TextView? = null // สถิติหวยออกแบบสัปดาห์
    private var alltext: TextView? = null // สถิติหวยทั้งหมด

    /**
     * Each box holds at most one AdView, and each AdView is kept across view re-creation so it can
     * be destroyed when a new box replaces the old one.
     */
    private var admobtopbox: LinearLayout? = null
    private var admobtop: AdView? = null
    private var admobmrbox: LinearLayout? = null
    private var admobmr: AdView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "----------- ON CREATE VIEW ------------")
        val root = inflater.inflate(R.layout.f_lotstat, container, false)

        scrollbox = root.findViewById(R.id.scrollbox)
        otext = root.findViewById(R.id.otext)
        wtext = root.findViewById(R.id.wtext)
        alltext = root.findViewById(R.id.alltext)

        root.findViewById<Button>(R.id.b2_bt).let {
            it.setOnClickListener { grp_set("b2") }
            grpbtlist["b2"] = it
        }
        root.findViewById<Button>(R.id.b3_bt).let {
            it.setOnClickListener { grp_set("b3") }
            grpbtlist["b3"] = it
        }
        root.findViewById<Button>(R.id.s1_2_bt).let {
            it.setOnClickListener { grp_set("s1_2") }
            grpbtlist["s1_2"] = it
        }
        root.findViewById<Button>(R.id.s1_3_bt).let {
            it.setOnClickListener { grp_set("s1_3") }
            grpbtlist["s1_3"] = it
        }
        // New buttons show the layout's default group, b2: move the highlight to the kept group.
        grp.let { grp = "b2"; grp_set(it) }

        admobtopbox = root.findViewById(R.id.admobtopbox)
        admobmrbox = root.findViewById(R.id.admobmrbox)

        // data lives on the fragment, not the view, so a re-created view shows the last result at
        // once, before load decides whether to fetch again.
        if (data != null) {
            Log.i(TAG, "SHOW EXISTS DATA")
            show_lotstat()
        }

        return root
    }

    override fun onStart() {
        super.onStart()
        Log.i(TAG, "----------- ON START ------------")
        start_or_resume()
        load()
        // For VIP users both ad boxes are hidden and no AdView is created or loaded.
        let {
            if (main!!.isvip) {
                admobtopbox?.visibility = View.GONE
                admobmrbox?.visibility = View.GONE    
            } else {
                admobtop_setshow()
                admobmr_setshow()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        start_or_resume()
    }

    /**
     * Runs from both onStart and onResume, so the statistics always reappear scrolled to the top.
     */
    private fun start_or_resume() {
        scrolltotop()
    }

    private fun admobtop_setshow() {
        // A new AdView is made when none exists or when the old one belongs to a box from an
        // earlier view, which is then destroyed. A box that already has a child is left alone.
        if (admobtop == null || admobtop!!.parent != admobtopbox) {
            if (admobtopbox!!.childCount > 0) {
                Log.i(TAG, "admobtop_setshow: SKIP, admobtopbox is not empty")
                return
            }
            // An AdView attached to an earlier view's box is destroyed before its replacement is
            // created.
            admobtop?.destroy()
            admobtop = AdView(main!!)
            admobtop?.setAdUnitId("ca-app-pub-0000000000000000/0000000001")
            admobtop?.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    admobtopbox?.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    admobtopbox?.visibility = View.GONE
                }
            })
            admobtopbox!!.addView(admobtop!!)
        }
        // The size is set only once per AdView, so a later onStart reuses the first measured width
        // even after rotation.
        if (admobtop!!.adSize == null) {
            val displayMetrics = main!!.resources.displayMetrics
            // Converts the screen width from pixels to dp; for example 1080 px at density 2.625
            // gives 411.
            val adwidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()
            Log.i("F_result", "admobtop_setshow: w = ${adwidth}")
            // Below 200 dp no size is set, and the loadAd call below is then skipped.
            if (adwidth >= 200) {
                val adsize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(main!!, adwidth)
                admobtop!!.adSize = adsize
            }
        }
        if (admobtop!!.adSize != null)
            admobtop?.loadAd(AdRequest.Builder().build())
    }

    private fun admobmr_setshow() {
        if (admobmr == null || admobmr!!.parent != admobmrbox) {
            if (admobmrbox!!.childCount > 0) {
                Log.i(TAG, "admobmr_setshow: SKIP, admobmrbox is not empty")
                return
            }
            admobmr?.destroy()
            admobmr = AdView(main!!)
            admobmr?.setAdUnitId("ca-app-pub-0000000000000000/0000000002")
            admobmr?.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    admobmrbox?.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    admobmrbox?.visibility = View.GONE
                }
            })
            admobmrbox!!.addView(admobmr!!)
        }
        // The box is made visible before the load, and the listener hides it again if loading
        // fails.
        admobmrbox?.visibility = View.VISIBLE
        if (admobmr!!.adSize == null) {
            val displayMetrics = main!!.resources.displayMetrics
            val adwidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()
            Log.i("F_result", "admobmr_setshow: w = ${adwidth}")
            if (adwidth >= 200) {
                // Uses an inline adaptive size here, while the top banner uses an anchored
                // adaptive size.
                val adsize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(main!!, adwidth)
                admobmr!!.adSize = adsize
            }
        }
        if (admobmr!!.adSize != null)
            admobmr?.loadAd(AdRequest.Builder().build())
    }

    /**
     * The key of the selected group. It is used both to pick the highlighted button and as the key
     * in each of olist, wlist and list.
     */
    private var grp = "b2"

    /**
     * Filled in onCreateView with one button per group key; grp_set ignores any key that is not in
     * this map.
     */
    private val grpbtlist = mutableMapOf<String, Button>()

    /**
     * Resets the previous button to the bl0 look, highlights the new one, stores the key and
     * re-renders. Selecting the current group again still re-renders.
     */
    private fun grp_set(gcode: String) {
        grpbtlist[gcode]?.let { newbt ->
            if (grp != gcode) {
                grpbtlist[grp]?.let { bt ->
                    bt.setBackgroundResource(R.drawable.lotstat_bt0)
                    bt.setTextColor(ContextCompat.getColor(main!!, R.color.text2))
                }
            }
            newbt.setBackgroundResource(R.drawable.lotstat_bt1)
            newbt.setTextColor(Color.WHITE)
            grp = gcode
            show_lotstat()
        }
    }

    /**
     * load_working blocks overlapping requests; load_last holds the start time of the last request
     * in epoch seconds.
     */
    private var load_working = false
    private var load_last: Long = 0
    private var data: JSONObject? = null

    protected fun load() {
        val now = System.currentTimeMillis() / 1000
        if (load_working) {
            Log.i(TAG, "load: cannot load, there is another thread working")
            return
        }
        // Throttle: when data exists and the last request began less than 300 seconds ago, nothing
        // is fetched. Without data, a fetch is always attempted.
        if (load_last > now - 300 && data != null) {
            Log.i(TAG, "load: fz limit!")
            return
        }
        // Stamped before the request ends, so a failed fetch while old data exists also blocks
        // retries for 300 seconds.
        load_last = now
        load_working = true
        show_loading()
        // The r parameter carries the current second, so each request URL differs from the one
        // before.
        val link = "https://lotto.example/app-lotstat.json.php?" + "r=" + now
        Log.i(TAG, "load: ${link}")
        // Both outcomes clear load_working; an empty body is shown as an error, and a failed
        // request shows its error message.
        PJAsyncHttpRequest(
            main!!, link, PJAsyncHttpRequest.Method.GET,
            {
                load_working = false
                load_act(it)
            },
            {
                load_working = false
                load_error(it)
            }
        ).send()
    }

    /**
     * A body that is not a JSON object leaves the previous data untouched and shows the error in
     * otext only.
     */
    private fun load_act(res: String) {
        if (res.length == 0) {
            load_error("UNKNOWN ERROR!")
            return
        }
        try {
            data = JSONObject(res)
        } catch (e: JSONException) {
            Log.e(TAG, "load_act: CANNOT PARSE DATA: ${res}")
            load_error("CANNOT PARSE DATA!")
            return
        }
        // Scrolls before rendering so the new content starts at the top.
        scrolltotop()
        show_lotstat()
    }

    /**
     * The message goes in red in otext only; the other two views are cleared.
     */
    private fun load_error(msg: String) {
        otext?.text = run {
            val s = SpannableString(msg)
            s.setSpan(ForegroundColorSpan(0xffdd0000.toInt()), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            s
        }
        wtext?.text = ""
        alltext?.text = ""
    } 

    fun scrolltotop() {
        scrollbox?.scrollTo(0, 0)
    }

    /**
     * The three views share one SpannableString, since it is only read when displayed.
     */
    private fun show_loading() {
        val s = SpannableString("Loading..")
        s.setSpan(ForegroundColorSpan(Color.GRAY), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        otext?.text = s
        wtext?.text = s
        alltext?.text = s
    }

    /**
     * okey has the form m<month>d<day>, for example m5d16; wkey is wd followed by an index from 0
     * to 6 into wdlist.
     */
    private val okey_patt = Regex("""^m([0-9]+)d([0-9]+)$""")
    private val wkey_patt = Regex("""^wd([0-6])$""")
    private val wdlist = arrayOf("อาทิตย์", "จันทร์", "อังคาร", "พุธ", "พฤหัสบดี", "ศุกร์", "เสาร์", "อาทิตย์")
    private fun show_lotstat() {
        // Without fetched data nothing is rendered, and the views keep their previous text.
        val data = data ?: return
        val olist = data.optJSONObject("olist")?.optJSONObject(grp)
        let {
            val okey = data.optString("okey", "")
            val m = okey_patt.find(okey)
            val month = m?.groups?.get(1)?.value?.toInt() ?: 0
            val day = m?.groups?.get(2)?.value?.toInt() ?: 0
            // A missing or malformed okey gives month and day 0, which fails this range check and
            // shows the not-found text. month indexes Main.thaimonthlist directly, from 1 to 12.
            if (month in 1..12 && day in 1..31 && olist != null) {
                otext?.text = show_lotstat_grp("สถิติหวยที่เคยออกในงวดวันที่ ${day} ${Main.thaimonthlist[month]}", olist)
            } else {
                otext?.text = "ไม่พบข้อมูลรายงวด"
            }
        }
        val wlist = data.optJSONObject("wlist")?.optJSONObject(grp)
        let {
            val wkey = data.optString("wkey", "")
            // A wkey that does not match gives -1, which falls outside 0..6 and so never indexes
            // wdlist.
            val wdi = wkey_patt.find(wkey)?.groups?.get(1)?.value?.toInt() ?: -1
            if (wdi in 0..6 && wlist != null) {
                wtext?.text = show_lotstat_grp("สถิติหวยที่เคยออกในวัน${wdlist[wdi]}", wlist)
            } else {
                wtext?.text = "ไม่พบข้อมูลของวันในสัปดาห์"
            }
        }
        val alist = data.optJSONObject("list")?.optJSONObject(grp)
        let {
            // count is read from the top-level list object, not from the group, and is shared by
            // all groups.
            val count: Int = data.optJSONObject("list")?.optInt("count", 0) ?: 0
            if (alist != null && count > 0) {
                // Integer division; for example count 240 shows 10, and any count from 1 to 23
                // shows 0.
                val ncount = count / 24
                alltext?.text = show_lotstat_grp("สถิติหวยรวม ${ncount} ปีที่ผ่านมา" , alist)
            } else {
                alltext?.text = "ไม่พบข้อมูลสถิติหวย"
            }
        }
    }

    /**
     * Sets the typeface in both the measure and the draw pass, so line layout uses the same glyph
     * widths that are drawn.
     */
    class XTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {

        override fun updateDrawState(ds: TextPaint) {
            ds.typeface = typeface
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = typeface
        }
    }

    /**
     * Builds the title, then up to five frequent numbers from f, then two groups from n, each up
     * to five long. Each entry in f and n is a [number, value] array.
     */
    private fun show_lotstat_grp(title: String, list: JSONObject): CharSequence {
        val flist = list.optJSONArray("f")
        val nlist = list.optJSONArray("n")
        val ss = SpannableStringBuilder()
        ss.append(title)
        // EXCLUSIVE_EXCLUSIVE keeps the bold span on the title only; text appended later does not
        // take it.
        ss.setSpan(XTypefaceSpan(AppStyle.font_bold), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.append("\nเลขที่ออกบ่อยที่สุด")
        val fmfrom = ss.length
        if (flist != null && flist.length() > 0) {
            val maxlen = min(flist.length(), 5)
            // Assumes f is sorted from most to least frequent; minfreq is the last of the shown
            // entries.
            val minfreq = flist.optJSONArray(maxlen - 1).optInt(1)
            // The range is at least 10 wide. For example, with frequencies 20, 18, 15, 12, 10:
            // minfreq is 10 and maxfreq is max(20, 24), which is 24.
            val maxfreq = max(minfreq + 10, flist.optJSONArray(0).optInt(1) + maxlen - 1)
            for (i in 0 until maxlen) {
                val item = flist.optJSONArray(i)
                item?.optString(0)?.let {
                    val freq = item.optInt(1)
                    val sitem = ss.length
                    ss.append("  ${it}")
                    // ps 1 : 0.9
                    // f = minfreq : 0 
                    // f = maxfreq : 1
                    // และต้อง clamp ค่าให้อยู่ในระหว่าง 0 ถึง 1
                    val opacity = min(1F, max(0F, ((freq - minfreq + maxlen - 1 - i).toFloat() / (maxfreq - minfreq))))
                    if (opacity > 0F) {
                        // Scales from 1.0 up to 1.9. The span starts at sitem+2, so the two
                        // leading spaces stay at normal size.
                        val fsize = 1F + 0.9F * opacity
                        ss.setSpan(
                            RelativeSizeSpan(fsize), sitem + 2, ss.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    // midper goes from 0 at full opacity to 160 at zero opacity. The color's bytes
                    // are alpha FF, red midper, green A0 and blue midper, so the text shifts from
                    // green 0xFF00A000 to gray 0xFFA0A0A0. The Int overflow into the sign bit
                    // gives the alpha byte.
                    val midper = ((1 - opacity) * 160).toInt()
                    ss.setSpan(
                        ForegroundColorSpan(((0xFF00 + midper) * 256 + 160) * 256 + midper),
                        sitem, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            // Bolds the whole frequent-number block, from fmfrom to the current end, on top of the
            // per-number spans.
            ss.setSpan(XTypefaceSpan(AppStyle.font_bold), fmfrom, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // ค่าที่สองมากกว่า 0 = เลขที่ออกน้อย, ไม่งั้น = เลขที่ไม่เคยออก
        if (nlist != null) {
            // Entries with a positive second value go to nmupptext with sizes; the others go to
            // nmlowsf as plain text. Each list keeps its first five matches in the order of n.
            val nmupptext = SpannableStringBuilder()
            val nmlen = nlist.length()
            var nmlowlc = 0
            val nmlowsf = StringBuilder()
            var nmuplc = 0
            for (i in 0 until nmlen) {
                val item = nlist.optJSONArray(i)
                item?.optString(0)?.let {
                    if (item.optInt(1) > 0) {
                        if (nmuplc < 5) {
                            val pos = nmupptext.length
                            nmupptext.append("  ${it}")
                            // The size steps down with position: 1.4, 1.3, 1.2, 1.1, then 1.0 for
                            // the fifth entry.
                            val fsize = 1F + max(0F, 0.5F * (1F - (nmuplc.toFloat() / 5)) - 0.1F)
                            nmupptext.setSpan(RelativeSizeSpan(fsize), pos + 2, nmupptext.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            nmuplc += 1
                        }
                    } else {
                        if (nmlowlc < 5) {
                            nmlowsf.append("  ${it}")
                            nmlowlc += 1
                        }
                    }
                }
            }
            // A heading is appended only when at least one entry in its group exists.
            if (nmupptext.length > 0) {
                ss.append("\nเลขที่ออกน้อยที่สุด")
                nmupptext.setSpan(XTypefaceSpan(AppStyle.font_bold), 0, nmupptext.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                nmupptext.setSpan(ForegroundColorSpan(Color.GRAY), 0, nmupptext.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ss.append(nmupptext)
            }
            if (nmlowsf.length > 0) {
                // nmlowsf is placed at the end of ntext, so the spans below cover exactly the
                // appended numbers and leave the heading unstyled.
                val ntext = "\nเลขที่ไม่เคยออกเลย${nmlowsf}"
                val aptext = SpannableString(ntext).let {
                    it.setSpan(
                        XTypefaceSpan(AppStyle.font_bold), ntext.length - nmlowsf.length, it.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    it.setSpan(
                        ForegroundColorSpan(Color.GRAY), ntext.length - nmlowsf.length, it.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    it
                }
                ss.append(aptext)
            }
        }
        return ss
    }
}
