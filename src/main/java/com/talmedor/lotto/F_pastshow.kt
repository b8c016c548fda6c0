/*
 * Shows the published results of one lottery draw date and lets the user check a ticket number
 * against a chosen date. In onStart, the results come from a JSON copy cached in the "pastshow"
 * shared preferences under "lot" plus the date. If that copy is missing or cannot be parsed, they
 * are fetched from the feed instead. load_act copies the JSON fields into the lot map and showLot
 * writes that map into the result views. Prize labels come from the host's winlist, and the date
 * spinner lists the host's datelist. onStart only proceeds when the date set through setdate
 * passes Main.is_ymd; otherwise it returns to the main screen.
 */
package com.talmedor.lotto

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import org.json.JSONException
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 */
class F_pastshow : Fragment {
    /**
     * Reset to the top by scrolltotop after each render and on every resume.
     */
    var scrollbox: ScrollView? = null
    /**
     * Changed only through setdate, which ignores values failing Main.is_ymd; it forms both the
     * cache key and the feed URL.
     */
    private var date: String = ""
    /**
     * Maps a result code such as "s1" to its number string; only non-empty values are stored, so a
     * missing key means not drawn yet.
     */
    private val lot: HashMap<String, String> = HashMap()
    var lottitle2: TextView? = null

    var date_spinner: Spinner? = null
    /**
     * Raw dates, index-aligned with date_spinner_vlist, which holds their localized labels; chklot
     * maps the selected position back through this list.
     */
    private val date_spinner_dlist: MutableList<String> = ArrayList()
    private val date_spinner_vlist: MutableList<String> = ArrayList()
    var date_adapter: ArrayAdapter<String>? = null
    var chklotlabel: TextView? = null
    var chklottext: EditText? = null
    var adbottom: AdView? = null
    var b2: TextView? = null
    var f3: TextView? = null
    var b3: TextView? = null
    var n1: TextView? = null
    var s1: TextView? = null
    var s2: TextView? = null
    var s3: TextView? = null
    var s4: TextView? = null
    var s5: TextView? = null

    var clipbt: Button? = null
    /**
     * Taken from "youtube_pass" in the data, falling back to "youtube_live"; when empty, showLot
     * hides the clip button.
     */
    private var youtube_pass: String? = ""

    /**
     * Built once on first need and then reused for every result field that has no value.
     */
    var showLotNum_wait: SpannableString? = null

    var main: Main? = null

    /**
     * Set while a request is in flight so load refuses to start a second one; load_end clears it
     * on both success and error.
     */
    private var load_working = false

    constructor()

    constructor(main: Main) {
        this.main = main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaces any Main passed to the constructor with the attached activity, so the host
        // activity must be a Main or this cast throws.
        main = activity as Main
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.f_pastshow, container, false)

        scrollbox = view.findViewById(R.id.scrollbox)

        // share this app bt
        view.findViewById<View>(R.id.sharebt).setOnClickListener {
            main?.sharelink()
        }

        // rate star bts
        view.findViewById<View>(R.id.rate5bt).setOnClickListener {
            main?.rate_this_app()
        }
        view.findViewById<View>(R.id.rate4bt).setOnClickListener {
            main?.rate_inapp(4)
        }
        view.findViewById<View>(R.id.rate3bt).setOnClickListener {
            main?.rate_inapp(3)
        }
        view.findViewById<View>(R.id.rate2bt).setOnClickListener {
            main?.rate_inapp(2)
        }
        view.findViewById<View>(R.id.rate1bt).setOnClickListener {
            main?.rate_inapp(1)
        }

        lottitle2 = view.findViewById(R.id.lottitle2)

        // clip bt
        clipbt = view.findViewById(R.id.clipbt)
        clipbt?.setOnClickListener {
            if (youtube_pass != null && youtube_pass!!.isNotEmpty()) {
                main?.youtube_play(youtube_pass)
            }
        }


        s1 = view.findViewById(R.id.s1)
        b2 = view.findViewById(R.id.b2)
        f3 = view.findViewById(R.id.f3)
        b3 = view.findViewById(R.id.b3)
        n1 = view.findViewById(R.id.n1)
        s2 = view.findViewById(R.id.s2)
        s3 = view.findViewById(R.id.s3)
        s4 = view.findViewById(R.id.s4)
        s5 = view.findViewById(R.id.s5)


        // show each reward prize
        val winlist = main!!.winlist
        // Keys are the same result codes used by lot and winlist; a code missing from winlist
        // shows "####", and a label not found in the layout is skipped.
        val prizelabels = mapOf(
            "s1" to R.id.s1prizelabel,
            "n1" to R.id.n1prizelabel,
            "s2" to R.id.s2prizelabel,
            "s3" to R.id.s3prizelabel,
            "s4" to R.id.s4prizelabel,
            "s5" to R.id.s5prizelabel,
            "f3" to R.id.f3prizelabel,
            "b3" to R.id.b3prizelabel,
            "b2" to R.id.b2prizelabel
        )
        for (label in prizelabels) {
            val plab = view.findViewById<TextView?>(label.value)
            if (plab != null) {
                var plabT = "####"
                if (winlist.containsKey(label.key)) {
                    // A winlist entry whose amt is null is shown as a prize of 0.
                    plabT = getString(
                        R.string.each_prize_x_baht,
                        Main.decimalFormat.format(winlist[label.key]?.amt ?: 0)
                    )
                }
                plab.text = plabT
            }
        }

        // history loader
        date_spinner = view.findViewById(R.id.date_spinner)
        // The adapter shares date_spinner_vlist itself, so date_spinner_update can refill that
        // list and only needs notifyDataSetChanged.
        date_adapter = ArrayAdapter(main!!, android.R.layout.simple_spinner_dropdown_item, date_spinner_vlist)
        date_spinner?.adapter = date_adapter

        // check ticket
        chklottext = view.findViewById(R.id.chklottext)
        chklottext?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Uses 32sp while the field holds any text and drops back to 17sp when it is
                // emptied.
                if (chklottext!!.text.isEmpty()) {
                    chklottext?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                    return
                }
                chklottext?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })
        // The keyboard's Go action runs the same check as the check button; other actions are left
        // to the default handling.
        chklottext?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                chklot()
                return@setOnEditorActionListener true
            }
            false
        }
        view.findViewById<View>(R.id.chklotbt).setOnClickListener {
            this.chklot()
        }
        // qr code reader
        view.findViewById<View>(R.id.qrbt).setOnClickListener {
            // The field is cleared before the QR reader opens so the text from an earlier check
            // does not remain.
            chklottext!!.setText("")
            main?.qrshow()
        }

        // ads
        adbottom = view.findViewById(R.id.admob_bottom)

        // support
        view.findViewById<View>(R.id.donatebt).setOnClickListener {
            main?.donate()
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        Log.i("F_main", "----------- ONSTART ------------")
        // Clearing first makes every result field show the waiting text until this date's data is
        // loaded.
        lot.clear()
        showLot()
        if (!Main.is_ymd(date)) {
            main?.fragment_back_to_main()
            return
        }

        val ma = main!!

        // load cached data (if any)
        val pastshow = ma.getSharedPreferences("pastshow", Context.MODE_PRIVATE)
        var cache = pastshow.getString("lot" + date, "")
        if (cache == null) cache = ""
        Log.i("F_pastshow", "onStart: $date: $cache")
        var json: JSONObject? = null
        try {
            // A missing cache gives "", which JSONObject rejects with JSONException, leaving json
            // null so the data is fetched fresh.
            json = JSONObject(cache)
        } catch (e: JSONException) {
            Log.e("F_pastshow", "onStart: JSON ERROR: " + e.message)
        }
        if (json != null) {
            Log.i("F_pastshow", "onStart: $date: load from cache")
            // Passes save as false because this data already came from the cache.
            load_act(json, false)
        } else {
            Log.i("F_pastshow", "onStart: $date: load fresh data")
            load()
        }

        // Runs after the load starts, so the spinner reflects the current datelist and selects
        // this fragment's date.
        date_spinner_update()

        // checking ads
        if (ma.isvip) {
            adbottom!!.visibility = View.GONE
        } else {
            adbottom!!.visibility = View.VISIBLE
            val adRequest = AdRequest.Builder().build()
            adbottom!!.loadAd(adRequest)
        }
    }

    override fun onResume() {
        super.onResume()
        scrolltotop()
    }

    fun setdate(date: String) {
        if (!Main.is_ymd(date)) return
        this.date = date
    }

    protected fun load() {
        if (!Main.is_ymd(date)) return
        // Unix seconds appended as the r parameter, so repeated requests for the same date use
        // different URLs.
        val now = System.currentTimeMillis() / 1000
        if (load_working) {
            Log.i("F_pastshow", "load: cannot load, there is another thread working")
            return
        }
        load_working = true
        val u = "https://lotto-feed.example/data/$date.json?r=$now"
        Log.i("F_pastshow", "load: $u")
        PJAsyncHttpRequest(main!!, u, PJAsyncHttpRequest.Method.GET, { response: String ->
            Log.i("F_pastshow", "load: RESPONSE: $response")
            // Cleared before parsing so a malformed response still lets a later load run.
            load_end()
            try {
                val jO = JSONObject(response)
                load_act(jO, true)
            } catch (e: JSONException) {
                Log.e("F_pastshow", "load_responseListener: JSON ERROR: " + e.message)
                main?.run { toast(getString(R.string.cannot_load_data_now) + ", " + getString(R.string.try_agian_later_)) }
            }
         }, { errMsg: String ->
            load_end()
            main?.toast(errMsg)
        }).send()
    }

    private fun load_end() {
        load_working = false
    }

    /**
     * Ignores null input or an invalid date, then rebuilds lot from every key of the object.
     */
    private fun load_act(jO: JSONObject?, save: Boolean) {
        if (!Main.is_ymd(date) || jO == null) {
            return
        }
        lot.clear()
        val keys = jO.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // optString also turns numbers into text, and empty values are skipped so they read as
            // not drawn.
            val v = jO.optString(k)
            if (!v.isNullOrEmpty()) lot[k] = v
        }
        youtube_pass = jO.optString("youtube_pass", "")
        if (youtube_pass.isNullOrEmpty()) {
            youtube_pass = jO.optString("youtube_live", "")
        }

        // Caches only when "s1" has a value; for example, a response with "s1":"" is shown but not
        // saved, so the next start fetches again.
        if (save) { // save cache if the result number is valid
            val s1 = jO.optString("s1", "")
            if (s1.isNotEmpty()) {
                // save cache
                val checkpref = main!!.getSharedPreferences("pastshow", Context.MODE_PRIVATE)
                val ed = checkpref.edit()
                ed.putString("lot" + date, jO.toString())
                ed.apply()
            }
        }
        // An answer that comes after this screen was left is only cached.
        if (!isAdded) return

        showLot()
        scrolltotop()
    }

    fun scrolltotop() {
        scrollbox!!.scrollTo(0, 0)
    }

    private fun date_spinner_update() {
        val ma = main ?: return
        date_spinner_dlist.clear()
        date_spinner_vlist.clear()
        var k = 0
        var dk = -1
        // For example, with datelist [A, B, C] and date equal to B, dk becomes 1 and the spinner
        // selects B's label.
        for (d in ma.datelist) {
            val dateL = ma.localedate(d)
            date_spinner_dlist.add(d)
            if (d == date) dk = k
            date_spinner_vlist.add(dateL)
            k++
        }
        date_adapter!!.notifyDataSetChanged()
        // If the date is absent from datelist, dk stays -1 and the current selection is left
        // unchanged.
        if (dk >= 0 && dk < date_spinner!!.count) date_spinner!!.setSelection(dk)
    }

    fun showLot() {
        // Reads the views found in onCreateView, so it must not run before the view exists.
        lottitle2!!.text = (getString(R.string.draw_date)
                + " "
                + main!!.localedate(date))

        if (youtube_pass != null && youtube_pass!!.isEmpty()) {
            clipbt!!.visibility = View.GONE
        } else {
            clipbt!!.visibility = View.VISIBLE
        }
        showLotNum(s1, "s1")
        showLotNum(b2, "b2")
        showLotNum(f3, "f3")
        showLotNum(b3, "b3")
        showLotNum(n1, "n1")
        showLotNum(s2, "s2")
        showLotNum(s3, "s3")
        showLotNum(s4, "s4")
        showLotNum(s5, "s5")
    }

    /**
     * Shows the lot value for code in edt, or the shared waiting text when there is none.
     */
    fun showLotNum(edt: TextView?, code: String) {
        var nums = lot[code]
        if (nums == null || nums.isEmpty()) {
            if (showLotNum_wait == null) {
                showLotNum_wait = SpannableString(getString(R.string.wait_for_drawing))
                // fixed text size
                val sd = resources.getDimensionPixelSize(R.dimen.app_text_normal)
                val ss1 = AbsoluteSizeSpan(sd)
                // The waiting text keeps a fixed size and a normal style whatever size and style
                // the target view uses.
                showLotNum_wait!!.setSpan(ss1, 0, showLotNum_wait!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // normal style
                val ss2 = StyleSpan(android.graphics.Typeface.NORMAL)
                showLotNum_wait!!.setSpan(ss2, 0, showLotNum_wait!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            edt!!.text = showLotNum_wait
        } else {
            // Commas become two spaces; for example, "123,456" is shown as "123  456".
            nums = nums.replace(",", "  ")
            edt!!.text = nums
        }
    }

    private fun chklot() {
        val k = date_spinner!!.selectedItemPosition
        // no selection when the date list is empty
        val checkdate = date_spinner_dlist.getOrNull(k) ?: return
        val r = chklottext!!.text.toString()
        // The input is cleared before the host check runs, so each check starts from an empty
        // field.
        chklottext!!.setText("")
        main?.chklot(r, checkdate, -1, -1)
    }
}
