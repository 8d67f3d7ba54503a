package com.obvilio.vonatdroid

import android.Manifest
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obvilio.vonatdroid.sys.DATE_TIME_FORMAT
import java.time.Duration
import java.util.TimeZone
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, letting background work land, until the condition holds; fails after the timeout. */
fun waitUntil(what: String, seconds: Int = 30, condition: () -> Boolean) {
    repeat(seconds * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        Thread.sleep(100)
    }
    assertTrue("timed out waiting for $what", condition())
}

/** Starts the app as the launcher does, with its permissions granted, and opens the given tab. */
fun startApp(tab: Int? = null): MainActivity {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    if (tab != null) {
        activity.findViewById<BottomNavigationView>(R.id.nav_view)!!.selectedItemId = tab
        shadowOf(Looper.getMainLooper()).idle()
    }
    return activity
}

fun MainActivity.currentFragment(): Fragment? =
    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment).childFragmentManager.primaryNavigationFragment

/** The options menu that the app's action bar shows. */
fun MainActivity.actionBarMenu(): android.view.Menu {
    shadowOf(Looper.getMainLooper()).idle()
    return findViewById<androidx.appcompat.widget.Toolbar>(androidx.appcompat.R.id.action_bar)!!.menu
}

/** Gives the app's location providers a fix, as the device would. */
fun simulateLocation(latitude: Double, longitude: Double) {
    val locationManager = RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
    for (provider in listOf(android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER)) {
        shadowOf(locationManager).simulateLocation(android.location.Location(provider).apply {
            this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis()
        })
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the block with the device, and the app's date-time format, in Hungary's zone, and restores both. */
fun inBudapest(block: () -> Unit) {
    val zone = TimeZone.getDefault()
    val formatZone = DATE_TIME_FORMAT.timeZone
    val budapest = TimeZone.getTimeZone("Europe/Budapest")
    TimeZone.setDefault(budapest)
    DATE_TIME_FORMAT.timeZone = budapest
    try {
        block()
    } finally {
        TimeZone.setDefault(zone)
        DATE_TIME_FORMAT.timeZone = formatZone
    }
}
