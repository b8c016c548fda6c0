/*
 * Shows an image as a modal popup over a ConstraintLayout: a dimmed full-screen backdrop, the
 * image centered with rounded corners, and a round close button on the image's top-right corner.
 * The three views are created and constrained on the first show() and reused on later calls, which
 * only make them visible and bring them to the front. close() hides them with GONE without
 * removing them. Glide loads the image, and tapping it opens link, if set, with an ACTION_VIEW
 * intent.
 */
package com.talmedor.lotto

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.bumptech.glide.Glide

class PJImgPopup(val main: Main, val parentview: ConstraintLayout) {

    /**
     * Pixels per dp, used here only for the 25 dp margin; at a density of 2.0 the margin is 50 px.
     */
    var dp = main.resources.displayMetrics.density
    var bg: View? = null
    var img: ImageView? = null
    var link: String? = null
    var closebt: ImageView? = null

    fun show(imgurl: String, imgw: Int, imgh: Int, link: String? = null) {
        // The views are rebuilt when none exist yet or bg is no longer attached to parentview;
        // otherwise the existing ones are reused.
        if (bg==null || bg!!.parent!=parentview) {
            bg = View(main).apply {
                id = View.generateViewId()
                setBackgroundColor(0xCC000000.toInt())
            }
            img = ImageView(main).apply {
                id = View.generateViewId()
                // Reads link at tap time, so each show() replaces the target; a null or empty link
                // makes the tap do nothing.
                setOnClickListener { if (this@PJImgPopup.link!=null && this@PJImgPopup.link!!.length>0) main.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(this@PJImgPopup.link!!))) }
                scaleType = ImageView.ScaleType.FIT_XY
                setBackgroundResource(R.drawable.img_roundcorner_bg)
                clipToOutline = true
            }
            closebt = ImageView(main).apply {
                id = View.generateViewId()
                setImageResource(R.drawable.closebt_round)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setOnClickListener { close() }
            }
            // A size of 0 in ConstraintLayout means match constraints, so each view's size comes
            // from the ConstraintSet below, and bg ends up filling the parent.
            parentview.addView(bg, ConstraintLayout.LayoutParams(0, 0))
            parentview.addView(img, ConstraintLayout.LayoutParams(0, 0))
            parentview.addView(closebt, ConstraintLayout.LayoutParams(0, 0))
            ConstraintSet().apply {
                connect(bg!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(bg!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                connect(bg!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(bg!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

                connect(img!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(img!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                connect(img!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(img!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

                // Both horizontal edges go to img's right edge and both vertical edges to img's
                // top edge, which centers the 40 dp button on img's top-right corner.
                connect(closebt!!.id, ConstraintSet.LEFT, img!!.id, ConstraintSet.RIGHT)
                connect(closebt!!.id, ConstraintSet.RIGHT, img!!.id, ConstraintSet.RIGHT)
                connect(closebt!!.id, ConstraintSet.TOP, img!!.id, ConstraintSet.TOP)
                connect(closebt!!.id, ConstraintSet.BOTTOM, img!!.id, ConstraintSet.TOP)

                constrainWidth(closebt!!.id, main.dp2px(40))
                constrainHeight(closebt!!.id, main.dp2px(40))

                // The ratio keeps the image's shape while the caps stop it growing past imgw x
                // imgh dp; for example, 300 x 400 on a narrow screen shrinks to the parent width
                // minus the two 25 dp margins, with the height following 3:4.
                constrainMaxWidth(img!!.id, main.dp2px(imgw))
                constrainMaxHeight(img!!.id, main.dp2px(imgh))
                setDimensionRatio(img!!.id, "${imgw}:${imgh}")

                val margin = (25*dp).toInt()
                setMargin(img!!.id, ConstraintSet.LEFT, margin)
                setMargin(img!!.id, ConstraintSet.RIGHT, margin)
                setMargin(img!!.id, ConstraintSet.TOP, margin)
                setMargin(img!!.id, ConstraintSet.BOTTOM, margin)

            }.also { it.applyTo(parentview) }
        } else {
            // Calling bringToFront in this order keeps bg at the bottom, img above it and closebt
            // on top.
            bg?.apply { visibility = View.VISIBLE; bringToFront() }
            img?.apply { visibility = View.VISIBLE; bringToFront(); setBackgroundResource(R.drawable.img_roundcorner_bg) }
            closebt?.apply { visibility = View.VISIBLE; bringToFront() }
        }
        // Set on both paths so the click listener sees the link for the image now shown.
        this.link = link
        // img is non-null here because either branch has created it.
        Glide.with(main).load(imgurl).into(img!!)
    }

    /**
     * Hides rather than removes the views, so the next show() takes the reuse branch.
     */
    fun close() {
        bg?.visibility = View.GONE
        img?.visibility = View.GONE
        closebt?.visibility = View.GONE
    }
}
