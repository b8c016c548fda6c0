/*
 * Builds a horizontal row in code: a text view that takes all spare width, then a checkbox image
 * at its natural size on the right. Both constructors run the same build, so the row works whether
 * it is made in code or inflated from a layout, which uses the two-argument form.
 */
package com.talmedor.lotto

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One donation amount on F_donate: a clickable row with its title and, when selected, a mark.
 */
class DonateBT : LinearLayout {
    var product_id: String = ""
    /**
     * These are nullable only in type, because build sets both title and icon in every
     * constructor; callers such as the tests dereference them with !!.
     */
    var title: TextView? = null
    var icon: View? = null

    constructor(context: Context) : super(context) {
        build()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        build()
    }

    private fun build() {
        isClickable = true
        gravity = Gravity.CENTER_VERTICAL
        title = TextView(context).also {
            it.textSize = 18f
            addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        icon = ImageView(context).also {
            it.setImageResource(R.drawable.chkbox)
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }
}
