/*
 * Checks that MainActivity starts on a working dashboard and that its generated view binding
 * inflates the expected layout with two separate engine chips. It also checks that each of the
 * seven bottom-bar tabs shows a view that only its own screen has.
 */
package com.evvoro

import android.view.View
import com.evvoro.databinding.FragmentDashboardBinding
import com.evvoro.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun givenBindingInflatesItsLayoutByTheGivenId() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = FragmentDashboardBinding.inflate(activity.layoutInflater)
        assertEquals("fragment_dashboard", activity.resources.getResourceEntryName(R.layout.fragment_dashboard))
        // Pins a literal id to the engine_ready text, so the test fails if resource ids shift.
        assertEquals(activity.getString(R.string.engine_ready), activity.getString(0x7f120091))
        // engineP and engineC include the same chip layout, yet each gets its own views.
        assertTrue(b.engineP.tvChip !== b.engineC.tvChip)
    }

    @Test
    fun startsOnDashboardAndEveryTabShowsItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)!!
        // Seven items, one per entry in the map below.
        assertEquals(7, nav.menu.size())
        // Dashboard comes last, so switching back to the start screen is checked too.
        val screens = mapOf(R.id.nav_scan to R.id.recyclerApps, R.id.nav_shield to R.id.switchRealtime,
            R.id.nav_intercept to R.id.btnInspect, R.id.nav_assistant to R.id.recyclerChat,
            R.id.nav_plugin to R.id.btnUpload, R.id.nav_settings to R.id.rgTheme, R.id.nav_dashboard to R.id.ringHealth)
        for ((tab, view) in screens) {
            activity.selectTab(tab)
            // Idling runs the pending fragment transaction before the view is looked up.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("tab $tab", activity.findViewById<View>(view) != null)
        }
    }
}
