/*
 * Shows six donation amount buttons, keeps one marked as the current choice in donate_cur_bt, and
 * passes that button's product id to Main.purchase when the next button is pressed. onCreateView
 * sets up each button through donatebt_set, which preselects the 300 button. Clicks then go
 * through donatebt_onclick to donate_select, which moves the highlight, and donate_purchase reads
 * the field last.
 */
package com.talmedor.lotto

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import androidx.fragment.app.Fragment

class F_donate : Fragment {
    var main: Main? = null


    constructor() : super()
    constructor(m: Main) : this() {
        main = m
    }

    private var supcat: ImageView? = null
    /**
     * Slides the image up by 0.51 of its own height and back again: CycleInterpolator(0.5f) traces
     * half a sine wave, so the offset goes from 0 to its peak and back to 0 over 700 ms, after a
     * 500 ms delay.
     */
    private val supcat_ani = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.51f
    ).also {
        it.startOffset = 500
        it.duration = 700
        it.interpolator = CycleInterpolator(0.5f)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaces any Main given to the constructor with the attached activity, so the cast
        // throws if the host is not a Main.
        main = activity as Main
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.f_donate, container, false)

        val baht = getString(R.string.baht)
        donatebt_set(v.findViewById(R.id.donatebt1), "donate100", "100 $baht")
        donatebt_set(v.findViewById(R.id.donatebt2), "donate200", "200 $baht")
        donatebt_set(v.findViewById(R.id.donatebt3), "donate300", "300 $baht", true)
        donatebt_set(v.findViewById(R.id.donatebt4), "donate500", "500 $baht")
        donatebt_set(v.findViewById(R.id.donatebt5), "donate1k", "1,000 $baht")
        donatebt_set(v.findViewById(R.id.donatebt6), "donate2k", "2,000 $baht")

        v.findViewById<View>(R.id.donatenextbt).setOnClickListener { donate_purchase() }
        supcat = v.findViewById(R.id.supcat)
        return v
    }


    override fun onStart() {
        super.onStart()
        Log.i(javaClass.name, "--------------- ONSTART ------------------")
        supcat?.startAnimation(supcat_ani)
    }

    // type donate
    //--------------------
    private var donate_cur_bt:DonateBT? = null
    /**
     * The isdefault button gets the selected look (donatebt21 with its icon shown) and is stored
     * as donate_cur_bt, so a purchase works without any tap; the others get donatebt20 with the
     * icon gone.
     */
    private fun donatebt_set(bt:DonateBT, productid:String, title:String, isdefault:Boolean = false) {
        bt.product_id = productid
        bt.title!!.text = title
        bt.setOnClickListener(donatebt_onclick)
        if (isdefault) {
            bt.setBackgroundResource(R.drawable.donatebt21)
            bt.icon!!.visibility = View.VISIBLE
            donate_cur_bt = bt

        } else {
            bt.setBackgroundResource(R.drawable.donatebt20)
            bt.icon!!.visibility = View.GONE
        }
    }

    /**
     * Views that are not DonateBT, and buttons with an empty product id, never become the
     * selection.
     */
    var donatebt_onclick = View.OnClickListener { v: View ->
        if (v is DonateBT) {
            if (v.product_id.isNotEmpty()) {
                donate_select(v)
            }
        }
    }

    private fun donate_select(bt: DonateBT) {
        // Only a different previous button is reset, so tapping the current one again leaves it
        // highlighted.
        if (donate_cur_bt != null && donate_cur_bt != bt) {
            donate_cur_bt!!.setBackgroundResource(R.drawable.donatebt20)
            donate_cur_bt!!.icon!!.visibility = View.GONE
        }
        donate_cur_bt = bt
        bt.setBackgroundResource(R.drawable.donatebt21)
        bt.icon!!.visibility = View.VISIBLE

    }

    private fun donate_purchase() {
        val d = donate_cur_bt
        // With no selection or an empty product id, the user gets an alert and nothing is bought.
        if (d == null || d.product_id.isEmpty()) {
            main?.alert(getString(R.string.please_select_amount_to_support_us_))
            return
        }
        Log.i("F_result", "donate_purchase: ${d.product_id}")
        main?.purchase(d.product_id)
    }
}
