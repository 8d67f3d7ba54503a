/*
 * Robolectric test of the app's start. The main activity must have an action bar, ask for fine
 * location, and show four bottom tabs that open on the news screen. Each tab must lead to its own
 * fragment, and destroying the activity must shut down its vehicle scheduler.
 */
package com.obvilio.vonatdroid

import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obvilio.vonatdroid.ui.map.MapFragment
import com.obvilio.vonatdroid.ui.news.NewsFragment
import com.obvilio.vonatdroid.ui.stationsNearby.StationsNearbyFragment
import com.obvilio.vonatdroid.ui.trackWorks.TrackWorksFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsWithActionBarAndFourTabsThatEachShowTheirFragment() {
        // setup() runs the activity through create, start and resume, just as a launch does.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertNotNull(activity.supportActionBar)
        // the missing runtime permissions are asked for
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
        val navView = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(4, navView.menu.size())
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment
        // The news fragment is the screen shown first.
        assertTrue(host.childFragmentManager.primaryNavigationFragment is NewsFragment)
        // mapOf keeps insertion order, so home is selected last, after the app has left it.
        // Selecting it first would reselect the screen already shown.
        val tabs = mapOf(
            R.id.navigation_map to MapFragment::class.java,
            R.id.navigation_stations_nearby to StationsNearbyFragment::class.java,
            R.id.navigation_track_works to TrackWorksFragment::class.java,
            R.id.navigation_home to NewsFragment::class.java
        )
        for ((tab, fragmentClass) in tabs) {
            navView.selectedItemId = tab
            // The navigation commit is posted to the main looper, so it has to be idled before the
            // check.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(fragmentClass.isInstance(host.childFragmentManager.primaryNavigationFragment))
        }
        // a destroyed activity leaves no worker thread of its vehicle scheduler behind
        val scheduler = MainActivity::class.java.getDeclaredField("queueScheduler").apply { isAccessible = true }.get(activity) as java.util.concurrent.ExecutorService
        controller.pause().stop().destroy()
        assertTrue(scheduler.isShutdown)
    }
}
