/* Small view helpers shared by the tab pages: the card ripple, a text watcher and the promo card. */
package com.mirotro.taxcalc.ui.widget

import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mirotro.taxcalc.R

/** Draws the pressed ripple over the card and makes it clickable. */
fun View.enableCardRipple() {
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    if (android.os.Build.VERSION.SDK_INT >= 23) foreground = context.getDrawable(outValue.resourceId)
    isClickable = true
}

@JvmName("enableCardRippleOn")
fun enableCardRipple(view: View) = view.enableCardRipple()

/** Calls onChanged with the new text after each edit. */
class SimpleTextWatcher(private val onChanged: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) = onChanged(s?.toString().orEmpty())
}

object TabPromoCard {

    fun bind(card: View, imageRes: Int, titleRes: Int, subtitleRes: Int, onClick: (() -> Unit)?) {
        card.findViewById<ImageView>(R.id.iv_promo_image)?.setImageResource(imageRes)
        card.findViewById<TextView>(R.id.tv_promo_title)?.setText(titleRes)
        card.findViewById<TextView>(R.id.tv_promo_subtitle)?.setText(subtitleRes)
        if (onClick != null) card.setOnClickListener { onClick() }
    }
}
