/*
 * Renders each nearby-station row as its public name, with the distance from a stored base
 * location after it and a pin icon in front when the station's PLC is a key of pinnedStationPLCs.
 * getView reads the list and setLocation replaces the base location while both hold the lock on
 * objects, so a location update cannot land halfway through building a row. Any failure while
 * building a row is logged, and the row falls back to ArrayAdapter's own rendering.
 */
package com.obvilio.vonatdroid.ui.stationsNearby

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.text.Spannable
import android.text.style.ImageSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.infra.MacroObject
import java.util.concurrent.ConcurrentHashMap

class StationsNearbyListAdapter(
    private val context: Context,
    private val resource: Int,
    private val objects: List<MacroObject>,
    public val pinnedStationPLCs: ConcurrentHashMap<Int, Int>
) : ArrayAdapter<MacroObject>(context, resource, objects) {
    /**
     * Copy of the last location passed to setLocation; while it is null, rows show no distance.
     */
    private var baseLocation: Location? = null

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val pinIcon = ResourcesCompat.getDrawable(context.resources, R.drawable.icon_pinned, null)
        val view = convertView ?: View.inflate(context, R.layout.stations_nearby_row, null)
        try {
            synchronized(objects) {
                val station = objects[position]
                var statName = "${station.publicName}"
                // Metres switch to kilometres at 1000, so 1534 m gives " (1.5 km)" and 750.4 m
                // gives " (750 m)".
                baseLocation?.let { base ->
                    station.distanceTo(base).let { dist ->
                        if (dist >= 1000)
                            statName += " (%.1f km)".format(dist / 1000f)
                        else
                            statName += " (%.0f m)".format(dist)
                    }
                }
                val textView =
                    view.findViewById<TextView>(R.id.stationsNearbyRowText)
                textView?.let {
                    // If the drawable could not be loaded, the plain name is shown without any pin
                    // handling.
                    pinIcon?.let {
                        // Only the map's keys are checked; its values play no part in rendering.
                        if (this.pinnedStationPLCs.containsKey(station.plc)) {
                            textView.setText(
                                "* $statName",
                                TextView.BufferType.SPANNABLE
                            )
                            // The cast holds because the text was just set with
                            // BufferType.SPANNABLE.
                            val spannable = textView.text as Spannable
                            pinIcon.setBounds(0, 0, 40, 40)
                            // The span covers index 0 only, so the leading '*' is drawn as the
                            // 40-pixel pin icon instead of the character.
                            spannable.setSpan(
                                ImageSpan(pinIcon, ImageSpan.ALIGN_CENTER),
                                0,
                                1,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        } else {
                            textView.text = statName
                        }
                    } ?: run { textView.text = statName }
                }
            }
            return view
        } catch (Exc: Exception) {
            Log.e(TAG, null, Exc)
            return super.getView(position, convertView, parent)
        }
    }

    fun setLocation(newLocation: Location?) {
        synchronized(objects)
        {
            if (newLocation != null) {
                // Stores a copy, so later changes to the caller's Location object do not move the
                // base.
                baseLocation = Location(newLocation)
            } else {
                baseLocation = null
            }
        }
    }

    companion object {
        const val TAG = "StationsNearbyListAdapter"
    }
}
