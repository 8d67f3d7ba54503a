/*
 * Builds the ListView rows for vehicles found by a map search. Each row shows the vehicle's
 * display text with case-insensitive hits of the current search text in bold. Below it is a line
 * with the train number, the distance from the last known location and the name of the nearest
 * railway or HEV station from Infra. setCurrentLocation and setSearchText store their value under
 * the adapter's lock, then call notifyDataSetChanged so visible rows redraw through getView. A
 * location button in each row moves the map to that row's vehicle. Exceptions at each step are
 * logged and not rethrown.
 */
package com.obvilio.vonatdroid.ui.map

import android.content.Context
import android.location.Location
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.infra.Infra

import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

class MapResultAdapter(private val context: Context, private val resource: Int, private val objects: List<MappedVehicle>, private val mapView: MapView) : ArrayAdapter<MappedVehicle>(context, resource, objects) {
    /**
     * The row position is found by climbing from the button to its parent row and then to the
     * ListView, so this depends on that exact nesting in the row layout. Any failure, including
     * the cast of the vehicle to IGeoPoint, is only logged.
     */
    private val locationButtonListener = View.OnClickListener { v ->
        try {
            val holder = v!!.parent.parent as ListView
            val position = holder.getPositionForView(v.parent as View)
            mapView.controller.animateTo(objects[position] as IGeoPoint)
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Written and read only inside synchronized(this), through setCurrentLocation and
     * getCurrentLocation. It stays null until the first location arrives.
     */
    private var location: GeoPoint? = null
    fun setCurrentLocation(newLocation: Location) {
        try {
            synchronized(this) { location = GeoPoint(newLocation) }
            notifyDataSetChanged()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    private var searchText: String? = null
    fun setSearchText(newSearchText: String?) {
        try {
            synchronized(this) { searchText = newSearchText }
            notifyDataSetChanged()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Returns a new GeoPoint built from the stored one, so callers cannot change the shared value.
     * It returns null before any location has been set.
     */
    private fun getCurrentLocation(): GeoPoint? {
        try {
            synchronized(this) {
                val location = this.location
                if (location != null) return GeoPoint(location)
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        try {
            // A recycled row is reused as it is, and only a null convertView is inflated. Every
            // field is therefore rewritten below so no stale text is left.
            var view = convertView
            if (view == null) {
                view = View.inflate(context, R.layout.map_search_result_row, null)
            }
            val textView = view!!.findViewById<TextView>(R.id.map_result_row_toptext)
            // Read once, so the title and the subtitle highlights both use the same search text
            // even if setSearchText runs during this call.
            val searchText: String? = this.searchText
            val objects: List<MappedVehicle> = this.objects
            val vehicle: MappedVehicle
            // Locks on the vehicle object itself while its fields are read for this row.
            synchronized(objects[position]) {
                vehicle = objects[position]
                var displayText = vehicle.displayValue // ritkán lehet null!
                // Walks through every non-overlapping hit and keeps each hit's original casing.
                // For example, "Budapest-Pest" searched with "pest": the first hit at 4 gives
                // "Buda<b>pest</b>" and begin becomes 8. The next hit at 9 adds "-<b>Pest</b>",
                // and begin becomes 13, which is the length, so the loop ends.
                if (searchText != null && searchText.isNotEmpty() && displayText != null) {
                    var resultDisplayText = ""
                    var begin = 0
                    while (begin < displayText.length) {
                        val index = displayText.indexOf(searchText, begin, ignoreCase = true)
                        if (index < 0) {
                            resultDisplayText += displayText.substring(begin)
                            break
                        }
                        resultDisplayText += displayText.substring(begin, index)
                        resultDisplayText += "<b>" + displayText.substring(index, index + searchText.length) + "</b>"
                        begin = index + searchText.length
                    }
                    displayText = resultDisplayText
                    textView.text = HtmlCompat.fromHtml(displayText, HtmlCompat.FROM_HTML_MODE_LEGACY)
                } else {
                    textView.text = displayText
                }
                val subtextView = view.findViewById<TextView>(R.id.map_result_row_bottomtext)
                // Without a train number the whole subtitle is replaced by "?", even if a distance
                // or a station could be computed.
                if (vehicle.trainNumber != null) {
                    // [pályaszám], [aktuális távolság] [méter vagy km], [állomás]
                    val subtext = ArrayList<String>()
                    if (vehicle.trainNumber != null && vehicle.trainNumber!!.isNotEmpty()) {
                        subtext.add(vehicle.trainNumber!!)
                    }
                    val currentLocation = getCurrentLocation()
                    if (currentLocation != null) {
                        val distance = currentLocation.distanceToAsDouble(vehicle as IGeoPoint)
                        // The distance is in metres. For example, 850.7 is truncated to "850 m"
                        // and 12345 becomes "12.3 km". String.format uses the default locale, so
                        // the decimal separator may be a comma.
                        if (distance < 1e3) {
                            subtext.add(distance.toInt().toString() + " m")
                        } else {
                            subtext.add(String.format("%.1f km", distance / 1e3))
                        }
                    }
                    // The isHEV flag chooses which Infra lookup supplies the nearest station name.
                    // Either lookup may return null, and then no name is added.
                    if (!vehicle.isHEV) {
                        val closest = Infra.getClosestRailwayObject(GeoPoint(vehicle.latitude, vehicle.longitude))
                        if (closest != null) {
                            subtext.add(closest.publicName)
                        }
                    } else {
                        val station = Infra.getClosestHEVObject(GeoPoint(vehicle.latitude, vehicle.longitude))
                        if (station != null) {
                            subtext.add(station.publicName)
                        }
                    }
                    var subtextString = subtext.joinToString(", ")
                    // The search text is escaped, so characters such as "." or "(" are matched
                    // literally and not as regex syntax.
                    if (searchText != null && subtextString.length > 0) {
                        // The hit keeps its own casing, so "Pest" searched with "pest" shows as
                        // "<b>Pest</b>".
                        subtextString = subtextString.replace(Regex(Regex.escape(searchText), RegexOption.IGNORE_CASE)) { "<b>${it.value}</b>" }
                        subtextView.text = HtmlCompat.fromHtml(subtextString, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    } else {
                        subtextView.text = subtextString
                    }
                } else {
                    subtextView.text = "?"
                }
                val locationButton = view.findViewById<ImageView>(R.id.map_result_row_loc_button)
                locationButton?.setOnClickListener(locationButtonListener)
                locationButton?.tag = position
                return view
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        // Reached only when something above threw, and it falls back to ArrayAdapter's default row
        // view.
        return super.getView(position, convertView, parent)
    }

    companion object {
        const val TAG = "MapResultAdapter"
    }
}
