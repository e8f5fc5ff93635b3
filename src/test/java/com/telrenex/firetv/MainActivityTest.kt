package com.telrenex.firetv

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun firstLaunchShowsSignIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.login_panel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.device_panel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dashboard_panel).visibility)
    }
}
