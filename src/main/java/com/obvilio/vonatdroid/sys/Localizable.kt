/*
 * Receives location fixes; the argument may be null.
 */
package com.obvilio.vonatdroid.sys

import android.location.Location

interface Localizable {
    fun setLocation(newLocation: Location?);
}
