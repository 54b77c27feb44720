/*
 * Launches the app's launcher activity under Robolectric, the way a device would, and prints the
 * visible text of its first screen. It then prints the text of any dialog still showing over that
 * screen. start finds the launcher entry through the package manager, runs the activity through
 * setup, and walks each view tree depth-first with printTexts. main runs the same test through
 * JUnitCore so it can be started as a plain program. It prints every failure trace and exits with
 * 0 when the test passes and 1 otherwise.
 */
package com.mirotro.taxcalc

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The host's part of a start: launches the launcher activity as a device does and prints the first screen. */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    /**
     * Only one launch is made, so the output is the screen the app opens with on a fresh start,
     * before any user input.
     */
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The intent mirrors a home-screen launch, with MAIN action and LAUNCHER category, limited
        // to this package so the query cannot match other apps' launchers.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws when no activity in the package declares the launcher filter, which fails
        // the run.
        val info = context.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        // setup() takes the activity through create, start, resume and becoming visible, so the
        // first layout and any dialog opened during startup both exist before printing.
        val activity = Robolectric.buildActivity(type, launch.setClassName(context, info.name)).setup().get()
        println("== ${info.name}")
        printTexts(activity.window.decorView)
        // Only the latest dialog is printed, and only while it is still showing; a dialog that was
        // opened and already dismissed is skipped.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            printTexts(it.window!!.decorView)
        }
    }

    private fun printTexts(view: View) {
        // A view that is not shown is dropped with all its children, so hidden pages and gone rows
        // print nothing.
        if (!view.isShown) return
        // Blank labels are skipped; EditText and Button are TextViews too, so their text prints as
        // well.
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Only AppHost is run; the exit code lets a calling script tell a failed start from a
            // passed one.
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
