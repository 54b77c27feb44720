/*
 * Binds the shared pieces of a bottom tab page: the decoration image and the promo card. Each bind
 * method looks up its views by id and quietly does nothing when they are absent.
 * bindPromoImmersive binds the card the same way as bindPromo. It then installs an insets listener
 * that pushes the promo text below the status bar and display cutout.
 */
package com.mirotro.taxcalc.ui.widget

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.mirotro.taxcalc.R

/**
 * Sets up the shared chrome of a bottom tab page: the decoration image and
 * the promo card.
 */
object TabShell {

    /** Bind the tab decoration image. */
    fun bindDecor(root: View, decorRes: Int) {
        // The safe call skips the binding for roots that have no decoration view.
        root.findViewById<ImageView>(R.id.iv_tab_decor)?.apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(decorRes)
        }
    }

    /** Bind the promo card (image, title, subtitle) and enable its ripple. */
    fun bindPromo(
        root: View,
        promoImageRes: Int,
        titleRes: Int,
        subtitleRes: Int,
        onClick: (() -> Unit)? = null
    ) {
        val card = root.findViewById<View>(R.id.tab_promo_card) ?: return
        enableCardRipple(card)
        TabPromoCard.bind(card, promoImageRes, titleRes, subtitleRes, onClick)
    }

    /**
     * Like [bindPromo], but also offsets the promo text so it sits below the
     * status bar / display cutout.
     */
    fun bindPromoImmersive(
        root: View,
        promoImageRes: Int,
        titleRes: Int,
        subtitleRes: Int,
        onClick: (() -> Unit)? = null
    ) {
        val card = root.findViewById<View>(R.id.tab_promo_card) ?: return
        enableCardRipple(card)
        TabPromoCard.bind(card, promoImageRes, titleRes, subtitleRes, onClick)

        val container = card.findViewById<LinearLayout>(R.id.promo_text_container) ?: return
        // The base padding is read once, before the listener is added, so repeated inset
        // dispatches replace the extra padding instead of piling it up. For example, a base of 16
        // with a 24 inset gives 40 every time.
        val basePadTop = container.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
            val topInset = insets.getInsets(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()
            ).top
            v.updatePadding(top = basePadTop + topInset)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // This asks for a fresh dispatch, so the padding is applied even if insets were already
        // delivered before the listener existed.
        ViewCompat.requestApplyInsets(container)
    }
}
