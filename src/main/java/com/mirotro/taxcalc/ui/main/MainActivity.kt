/*
 * The launcher: four tab pages (ledger, family split, toolbox, mine) over a bottom tab bar, switched
 * by show/hide so each page's onHiddenChanged refresh runs. On a first start the privacy guide
 * asks for consent: agreeing stores it, disagreeing closes the app.
 */
package com.mirotro.taxcalc.ui.main

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.ui.privacy.PrivacyGuideDialog
import com.mirotro.taxcalc.util.UserPrefs

class MainActivity : AppCompatActivity() {

    /**
     * The order matches makers in onCreate: button i selects the fragment with tag "tab$i".
     */
    private val tabIds = listOf(R.id.tv_tab_ledger, R.id.tv_tab_family, R.id.tv_tab_toolbox, R.id.tv_tab_mine)
    private lateinit var pages: List<Fragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val fm = supportFragmentManager
        val makers = listOf(::IncomeLedgerHomeFragment, ::FamilyDeductionSplitFragment, ::ToolboxFragment, ::MineFragment)
        // After a recreation the FragmentManager has already restored the pages, so they are found
        // by tag; new instances are made only when a tag is missing.
        pages = makers.mapIndexed { i, make -> fm.findFragmentByTag("tab$i") ?: make() }
        // Pages are added only on a fresh start, because adding the restored ones again would
        // duplicate them; every page but the first starts hidden.
        if (savedInstanceState == null) {
            fm.beginTransaction().apply {
                pages.forEachIndexed { i, page -> add(R.id.fl_tab_content, page, "tab$i"); if (i > 0) hide(page) }
            }.commitNow()
        }
        tabIds.forEachIndexed { i, id -> findViewById<TextView>(id).setOnClickListener { selectTab(i) } }
        selectTab(savedInstanceState?.getInt(KEY_TAB) ?: 0)

        // The guide shows on each launch until the user agrees; disagreeing finishes without
        // storing anything, so it appears again next time.
        if (!UserPrefs.privacyAgreed) {
            PrivacyGuideDialog.show(this, onAgreed = { UserPrefs.privacyAgreed = true }, onDisagreed = { finish() })
        }
    }

    /**
     * Property initializers run at construction, so current is 0 before onCreate even though it is
     * declared below it; onSaveInstanceState stores it.
     */
    private var current = 0

    fun selectTab(index: Int) {
        current = index
        // commitNow applies the show and hide at once, so the pages' visibility is settled before
        // the tab colors change.
        supportFragmentManager.beginTransaction().apply {
            pages.forEachIndexed { i, page -> if (i == index) show(page) else hide(page) }
        }.commitNow()
        tabIds.forEachIndexed { i, id ->
            findViewById<TextView>(id).setTextColor(
                ContextCompat.getColor(this, if (i == index) R.color.brand_600 else R.color.text_secondary)
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB, current)
    }

    private companion object {
        const val KEY_TAB = "main_tab"
    }
}
