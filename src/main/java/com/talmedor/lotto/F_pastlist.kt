/*
 * Lists the dates in Main.datelist as buttons and opens the one the user picks. onStart rebuilds
 * the list each time the fragment starts: it reuses the buttons already in datemenu, creates
 * DateBT buttons only for extra dates, and hides any leftovers. Each button keeps its date string
 * in its tag. bt_onclick reads that tag to decide between going back to the main screen and
 * showing a past result.
 */
package com.talmedor.lotto

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

class F_pastlist : Fragment {
    var main: Main? = null

    constructor() : super()
    constructor(m: Main) : this() {
        main = m
    }

    var datemenu: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        main = activity as Main
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.f_pastlist, container, false)
        datemenu = v.findViewById(R.id.datemenu)
        return v
    }

    override fun onStart() {
        super.onStart()
        Log.i("F_pastchklist", "date c: ${main!!.datelist.size}")
        // Children are reused by position. With 3 dates and 5 children, children 0–2 get the dates
        // and are shown, and the loop below hides children 3–4. Every child must be a Button for
        // the cast to work.
        for (i in 0 until main!!.datelist.size) {
            var bt: Button
            if (i < datemenu!!.childCount) {
                bt = datemenu!!.getChildAt(i) as Button
                bt.visibility = View.VISIBLE;
            } else {
                bt = DateBT(main!!)
                datemenu!!.addView(bt)
            }
            val d = main!!.datelist[i]
            bt.tag = d
            bt.text = main!!.localedate(d)
            Log.i("F_pastchklist", "bt: $i: $d");
        }
        for (i in main!!.datelist.size until datemenu!!.childCount) {
            datemenu!!.getChildAt(i).visibility = View.GONE
            Log.i("F_pastchklist", "bt: $i: HIDDEN");
        }
    }


    private inner class DateBT : AppCompatButton {
        constructor(context: Context) : super(context) {
            // Sizes are converted from dp with dpscale: 10 dp margins on the left, top and right,
            // 15 dp vertical padding and a 300 dp minimum width. getDimension already returns
            // pixels, hence COMPLEX_UNIT_PX.
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val p = (main!!.dpscale * 10).toInt()
            val p2 = (main!!.dpscale * 15).toInt()
            lp.gravity = Gravity.CENTER_HORIZONTAL
            lp.setMargins(p, p, p, 0)
            layoutParams = lp
            minimumWidth = (main!!.dpscale * 300).toInt()
            setPadding(p, p2, p, p2)
            setBackgroundResource(R.drawable.pastlistbt)
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.app_text_large2)
            )
            setTextColor(Color.WHITE)
            isAllCaps = false
            setOnClickListener(bt_onclick)
            typeface = AppStyle.font
        }
    }

    private val bt_onclick = View.OnClickListener { v ->
        val d = v.tag
        Log.i("F_pastchklist", d.toString())
        if (d !is String) {
            return@OnClickListener
        }
        Log.i("F_pastchklist", d)
        if (Main.is_ymd(d) == false) {
            return@OnClickListener
        }
        // This is a string comparison, so it orders dates correctly only when both use the same
        // fixed-width year-month-day form. A date on or after curdate returns to the main screen;
        // 100 ms later, a task posted to the main looper scrolls that screen to the top.
        if (d >= main!!.curdate) {
            main!!.fragment_back_to_main()
            Handler(main!!.mainLooper).postDelayed({
                main!!.f_main?.scrolltotop()
            }, 100)

        } else {
            main!!.pastshow(d)
        }
    }
}
