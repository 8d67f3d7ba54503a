/*
 * Listens to a high-accuracy provider and the network provider. A fix is forwarded to the
 * Localizable only when isBetterLocation judges it better than the last forwarded one. Both
 * listeners compare against and update the shared currentLocation, so the two sources compete for
 * one slot. start registers each listener only if its permission is granted, and stop unregisters
 * both.
 */
package com.obvilio.vonatdroid.sys

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.location.LocationListenerCompat

class LocationProvider(private val locationManager: LocationManager, telephonyManager: TelephonyManager, val context: Context, val localizable: Localizable) {

    /**
     * Always records the fix in the two fine-location fields, then forwards it and makes it the
     * baseline only if it beats currentLocation.
     */
    private val fineLocationListener = object : LocationListenerCompat {
        override fun onLocationChanged(loc: Location) {
            currentFineLocation = loc
            lastFineLocation = loc
            if (isBetterLocation(loc, currentLocation)) {
                localizable.setLocation(loc)
                currentLocation = loc
            }
        }
    }

    /**
     * Same flow as the fine listener, but it records into the coarse fields.
     */
    private val coarseLocationListener = object : LocationListenerCompat {
        override fun onLocationChanged(loc: Location) {
            currentCoarseLocation = loc
            lastCoarseLocation = loc
            if (isBetterLocation(loc, currentLocation)) {
                localizable.setLocation(loc)
                currentLocation = loc
            }
        }
    }

    companion object {
        const val TAG = "Location"
    }

    private var currentFineLocation: Location? = null
    private var currentCoarseLocation: Location? = null
    /**
     * The last fix handed to localizable; it is the baseline every new fix is compared against.
     */
    private var currentLocation: Location? = null
    /**
     * Also seeded from getLastKnownLocation in start, but those seeded values are never forwarded.
     */
    private var lastFineLocation: Location? = null
    private var lastCoarseLocation: Location? = null

    /**
     * Null when getBestProvider finds no enabled provider, in which case start skips fine updates
     * entirely.
     */
    private var fineProvider: String?
    private var coarseProvider: String?

    init {
        // policy
        val criteria = Criteria().apply {
            accuracy = Criteria.ACCURACY_FINE
            isAltitudeRequired = false
            isBearingRequired = true
            isSpeedRequired = false
            isCostAllowed = true
            powerRequirement = Criteria.POWER_HIGH
        }
        // Passing true limits the choice to providers that are currently enabled.
        fineProvider = locationManager.getBestProvider(criteria, true)
        // Always the network provider, whether or not it is enabled.
        coarseProvider = LocationManager.NETWORK_PROVIDER
    }

    /**
     * Ranks a new fix first by age, then by accuracy. Example: the new fix is 30 s newer, with
     * accuracy 50 against 20, giving accuracyDelta 30. It is less accurate but not significantly
     * so, so it wins only if both fixes come from the same provider.
     */
    private fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }

        try {
            // Check whether the new location fix is newer or older
            val timeDelta = location.time - currentBestLocation.time
            // Location.time is in milliseconds, so 60000 is one minute.
            val isSignificantlyNewer = timeDelta > 60000L
            val isSignificantlyOlder = timeDelta < -60000L
            val isNewer = timeDelta > 0

            // If it's been more than a minute since the current location, use the new location
            // because the user has likely moved.
            if (isSignificantlyNewer) {
                return true
                // If the new location is more than a minute older, it must be worse
            } else if (isSignificantlyOlder) {
                return false
            }

            // Check whether the new location fix is more or less accurate
            val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
            val isLessAccurate = accuracyDelta > 0
            val isMoreAccurate = accuracyDelta < 0
            val isSignificantlyLessAccurate = accuracyDelta > 200

            // Check if the old and new location are from the same provider
            val isFromSameProvider = location.provider == currentBestLocation.provider

            // Determine location quality using a combination of timeliness and accuracy
            return when {
                // A more accurate fix wins even if it is up to a minute older.
                isMoreAccurate -> true
                isNewer && !isLessAccurate -> true
                isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> true
                else -> false
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            // Any failure during the comparison counts as not better.
            return false
        }
    }

    /**
     * Fine updates are requested at most every 30 s and coarse every 10 s, each after 100 m of
     * movement. One try covers both, so an exception while registering fine updates also skips
     * coarse registration.
     */
    fun start() {
        try {
            fineProvider?.let { provider ->
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    locationManager.requestLocationUpdates(provider, 30000, 100f, fineLocationListener)
                    lastFineLocation = locationManager.getLastKnownLocation(provider)
                }
            }
            coarseProvider?.let { provider ->
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    locationManager.requestLocationUpdates(provider, 10000, 100f, coarseLocationListener)
                    lastCoarseLocation = locationManager.getLastKnownLocation(provider)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    fun stop() {
        try {
            // Both listeners are removed, regardless of whether start registered them.
            locationManager.removeUpdates(fineLocationListener)
            locationManager.removeUpdates(coarseLocationListener)
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }
}
