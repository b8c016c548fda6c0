/*
 * Offers monthly and yearly VIP subscriptions or, for a member, lists the VIP benefits.
 * onCreateView labels both buttons and stores the views. onStart needs those views; on every start
 * it sets the text and visibility according to main.isvip. A click compares the view with the
 * stored buttons and passes the matching product id to Main.purchase.
 */
package com.talmedor.lotto

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment

class F_vip : Fragment {

    constructor() : super()
    constructor(main: Main) : this() {
        this.main = main
    }

    var main: Main? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        main = activity as Main
    }

    private var vip_monthly_bt:Button? = null
    private var vip_yearly_bt:Button? = null
    private var notetext:TextView? = null

    private var notetext2:TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.f_vip, container, false)

        vip_monthly_bt = v.findViewById<Button>(R.id.vip_monthly_bt).also { bt->
            bt.setOnClickListener(vip_bt_onclick)
            // The amount is fixed in the label text, which reads title and period, then amount and
            // currency on a second line.
            val textamount =  49
            bt.text = getString(R.string.subscribe_to_vip) + " " + getString(R.string.monthly) + "\n$textamount " + getString(R.string.baht)
        }

        vip_yearly_bt = v.findViewById<Button>(R.id.vip_yearly_bt).also { bt ->
            bt.setOnClickListener(vip_bt_onclick)
            val textamount = 299
            bt.text = getString(R.string.subscribe_to_vip) + " " + getString(R.string.yearly) + "\n$textamount " + getString(R.string.baht)
        }

        notetext = v.findViewById<TextView>(R.id.notetext)
        notetext2 = v.findViewById<TextView>(R.id.notetext2)
        return v
    }


    override fun onStart() {
        super.onStart()
        Log.i(javaClass.name, "--------------- ONSTART ------------------")
        if (main!!.isvip) {
            // Turns each line of vip_extfeatures into a bullet: "A\nB" becomes "A\n - B", and the
            // "\n - " placed before it gives "\n - A\n - B".
            val vip_extfeatures = getString(R.string.vip_extfeatures).replace("\n", "\n - ")
            notetext!!.text = getString(R.string.you_subscripted_to_vip) +
                    "\n - " + getString(R.string.no_ads) +
                    "\n - " + vip_extfeatures
            vip_monthly_bt!!.visibility = View.GONE
            vip_yearly_bt!!.visibility = View.GONE
            notetext2!!.visibility = View.GONE
        } else {
            notetext!!.text = getString(R.string.subscribe_to_vip_for_no_ads) + " " + getString(R.string.and) + " " +
                    "\n - " + getString(R.string.vip_extfeatures).replace("\n", "\n - ")
            vip_monthly_bt!!.visibility = View.VISIBLE
            vip_yearly_bt!!.visibility = View.VISIBLE
            notetext2!!.visibility = View.VISIBLE

        }

    }

    private fun subscribe(product_id:String) {
        Log.i(javaClass.name, "subscribe: $product_id")
        main?.purchase(product_id)
    }

    /**
     * Matches by reference to the stored buttons and ignores any other view.
     */
    var vip_bt_onclick = View.OnClickListener { v ->
        if (v == vip_monthly_bt) {
            subscribe("vip_monthly")
        } else if (v == vip_yearly_bt) {
            subscribe("vip_yearly")
        }
    }
}
