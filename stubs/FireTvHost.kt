/*
 * The start: a stand-in for the Fire TV that hosts the app. It creates the real MainActivity
 * through Robolectric's activity controller, as the launcher would, against the stand-in API server
 * (its base URL set through telrenex.api.base_url), and prints the screen it shows.
 * It is a JUnit class so that Robolectric's runner can host it; its name keeps it out of Surefire's
 * default includes, so only the README's start command runs it.
 */
package com.telrenex.firetv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FireTvHost {
    @Test
    fun start() {
        val server = StandInApiServer()
        System.setProperty("telrenex.api.base_url", server.baseUrl)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(screen(activity.findViewById(android.R.id.content)).joinToString("\n", "--- TelreNex ---\n"))
    }

    /** The visible views: each panel or view by its id, and the text (or hint) it shows. */
    private fun screen(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val name = if (view.id > 0 && view.id shr 24 == 0x7f) view.resources.getResourceEntryName(view.id) else null
        val line = when {
            view is TextView -> "${name ?: "text"}: ${view.text.ifEmpty { view.hint ?: "" }}"
            name != null && view is ViewGroup -> "[$name]"
            else -> null
        }
        val children = if (view is ViewGroup) (0 until view.childCount).flatMap { screen(view.getChildAt(it)) } else emptyList()
        return listOfNotNull(line) + children
    }
}
