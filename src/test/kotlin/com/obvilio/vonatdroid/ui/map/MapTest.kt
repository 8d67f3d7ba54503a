/*
 * Robolectric tests that drive the running app's map tab. They cover the vehicles drawn and
 * archived, the search with its bottom sheet, the menu's cycling items and location jump, the
 * state kept across tab switches, and the popup that opens on a marker tap. Each test starts the
 * app on the map tab and waits until vehicle data has arrived from both sources, then reads the
 * vehicles back from the single VehicleOverlay on the MapView. The main looper is idled after each
 * step that posts UI work, and waitUntil covers work that ends on other threads.
 */
package com.obvilio.vonatdroid.ui.map

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.actionBarMenu
import com.obvilio.vonatdroid.currentFragment
import com.obvilio.vonatdroid.simulateLocation
import com.obvilio.vonatdroid.startApp
import com.obvilio.vonatdroid.waitUntil
import java.time.Duration
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * Waits up to waitUntil's default of 30 s for a vehicle that has live data from both sources
     * and a train number. Every test begins here.
     */
    private fun openMap(): Pair<MainActivity, MapView> {
        val activity = startApp(R.id.navigation_map)
        val map = activity.findViewById<MapView>(R.id.map)!!
        waitUntil("vehicles from EMIG and Vonatinfo") {
            vehicles(map).any { it.isLiveFromEMIG && it.isLiveFromVonatinfo && !it.trainNumber.isNullOrEmpty() }
        }
        return activity to map
    }

    /**
     * single() fails if the map holds no VehicleOverlay, or more than one.
     */
    private fun overlay(map: MapView) = map.overlays.filterIsInstance<VehicleOverlay>().single()
    private fun vehicles(map: MapView) = overlay(map).let { o -> (0 until o.size()).map { o.getItem(it).vehicle } }
    /**
     * Anything within 500 m counts as the same point, because map centres do not land exactly on a
     * target.
     */
    private fun near(a: GeoPoint, latitude: Double, longitude: Double) = a.distanceToAsDouble(GeoPoint(latitude, longitude)) < 500

    @Test
    fun drawsTheLiveVehiclesAtTheirPositionsAndKeepsTheArchive() {
        val (activity, map) = openMap()
        val all = vehicles(map)
        val train = all.first { it.isLiveFromEMIG && it.isLiveFromVonatinfo && !it.trainNumber.isNullOrEmpty() }
        // EMIG gave the vehicle and its position, Vonatinfo the route and the delay of its train
        assertTrue(train.name, train.name == "Talent" || train.name == "Taurus")
        assertTrue(train.destination, train.destination == "Vác" || train.destination == "Szolnok")
        assertNotNull(train.validDelay)
        assertTrue(train.latitude in 45.7..48.6 && train.longitude in 16.1..22.9)
        // the freight locomotives have no train number
        assertTrue(all.any { it.trainType == MappedVehicle.TrainType.FREIGHT && it.name == "Ludmilla" })
        // The archive stores the train number and UIC next to each other, separated by "^".
        val archive = RuntimeEnvironment.getApplication().getSharedPreferences("vonatdroid_ng_vehicles", Context.MODE_PRIVATE)
            .getString("vehicleArchive", "")!!
        assertTrue(archive, archive.contains("^${train.trainNumber}^${train.uic}^"))

        // a new object under a shown vehicle's key takes over its marker
        activity.stopVehicleDataProvider()
        // Built from the shown train's own identifiers, but as a new object at a new position.
        val fresh = MappedVehicle.fromEMIG(train.id, train.uic, train.trainNumber, 47_000_000, 19_000_000, 0, 0, train.typeInEMIG, LocalDateTime.now())
        // Identity checks (===) show that the overlay holds the new object itself, not just an
        // equal one.
        overlay(map).update(all.map { if (it === train) fresh else it })
        assertTrue(vehicles(map).any { it === fresh })
        assertFalse(vehicles(map).any { it === train })
    }

    @Test
    fun searchShowsMatchingVehiclesInTheBottomSheetAndPansToOne() {
        val (activity, map) = openMap()
        // A location fix gives each result row the distance that its bottom text must show.
        simulateLocation(47.5657, 19.1124)
        val item = activity.actionBarMenu().findItem(R.id.map_search)
        item.expandActionView()
        // the text field shows at once, without a second tap on the magnifier
        assertFalse((item.actionView as SearchView).isIconified)
        (item.actionView as SearchView).setQuery("Talent", false)
        val sheet = activity.findViewById<View>(R.id.bottomSheet)!!
        val list = activity.findViewById<ListView>(R.id.bottomSheetSearchResultListView)!!
        val talents = vehicles(map).count { it.name == "Talent" }
        // The sheet must be visible and list exactly as many rows as the overlay has vehicles with
        // that name.
        waitUntil("search results") { sheet.visibility == View.VISIBLE && list.adapter?.count == talents }
        val divider = activity.findViewById<TextView>(R.id.bottomSheetDivider)!!.text.toString()
        assertTrue(divider, divider.matches(Regex("$talents vehicles \\(punctuality: [0-9.,]+%\\)")))
        val row = list.adapter.getView(0, null, list)
        val top = row.findViewById<TextView>(R.id.map_result_row_toptext).text as Spanned
        // Exactly one bold span, and it must cover the matched name.
        val bold = top.getSpans(0, top.length, StyleSpan::class.java).single()
        assertEquals("Talent", top.substring(top.getSpanStart(bold), top.getSpanEnd(bold)))
        val bottom = row.findViewById<TextView>(R.id.map_result_row_bottomtext).text.toString()
        assertTrue(bottom, bottom.matches(Regex("\\d+, [0-9.,]+ k?m, .+")))

        val vehicle = list.adapter.getItem(0) as MappedVehicle
        // The row from getView above is detached, so the click needs a row that the ListView
        // itself has laid out.
        waitUntil("rows laid out") { list.childCount > 0 }
        list.getChildAt(0).findViewById<ImageButton>(R.id.map_result_row_loc_button).performClick()
        // Only 5 s is allowed here, since panning needs no new data.
        waitUntil("map panned to the vehicle", 5) { near(map.mapCenter as GeoPoint, vehicle.latitude, vehicle.longitude) }

        // a leading "!" keeps the vehicles that do not match
        (item.actionView as SearchView).setQuery("!Talent", false)
        // The negated search must list every vehicle that the plain search left out.
        waitUntil("negated search") { list.adapter.count == vehicles(map).size - talents }
        // closing the search hides the sheet at once, without waiting for the next vehicle update
        item.collapseActionView()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, sheet.visibility)
    }

    @Test
    fun menuCyclesTileSourceAndMarkerModeJumpsToTheLocationAndTheMapIsRestored() {
        val (activity, map) = openMap()
        val menu = activity.actionBarMenu()
        // The first map type is TUHU. One step on, the title reads OpenRailwayMap while the base
        // source is Mapnik and a separate tiles overlay is added.
        assertEquals("Map type: TUHU", menu.findItem(R.id.map_tilesource).title.toString())
        menu.performIdentifierAction(R.id.map_tilesource, 0)
        assertEquals("Map type: OpenRailwayMap", activity.actionBarMenu().findItem(R.id.map_tilesource).title.toString())
        assertEquals("Mapnik", map.tileProvider.tileSource.name())
        assertTrue(map.overlays.any { it is org.osmdroid.views.overlay.TilesOverlay })
        // The marker mode starts at trains, and one step switches it to vehicles.
        assertEquals("Markers: trains", menu.findItem(R.id.map_marker_mode).title.toString())
        menu.performIdentifierAction(R.id.map_marker_mode, 0)
        assertEquals("Markers: vehicles", activity.actionBarMenu().findItem(R.id.map_marker_mode).title.toString())

        simulateLocation(47.6260, 19.1361)
        // Waits for the my-location overlay to have a fix before jumping to it.
        waitUntil("location known") { map.overlays.filterIsInstance<org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay>().single().myLocation != null }
        activity.actionBarMenu().performIdentifierAction(R.id.map_jump_to_current_location, 0)
        // The failure message shows the centre and the view size reached.
        waitUntil("map at the location, not ${map.mapCenter} ${map.width}x${map.height}", 5) { near(map.mapCenter as GeoPoint, 47.6260, 19.1361) }

        // leaving the tab stores the map, coming back restores it
        val nav = activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nav_view)!!
        // Each tab switch is idled so that its fragment transaction completes.
        nav.selectedItemId = R.id.navigation_home
        shadowOf(Looper.getMainLooper()).idle()
        nav.selectedItemId = R.id.navigation_map
        shadowOf(Looper.getMainLooper()).idle()
        // The map is looked up again after returning, because the view shown earlier is no longer
        // the current one.
        val restored = activity.findViewById<MapView>(R.id.map)!!
        assertTrue(near(restored.mapCenter as GeoPoint, 47.6260, 19.1361))
        assertEquals("Map type: OpenRailwayMap", activity.actionBarMenu().findItem(R.id.map_tilesource).title.toString())
        assertEquals("Markers: vehicles", activity.actionBarMenu().findItem(R.id.map_marker_mode).title.toString())
        // the map left behind no longer listens to the vehicle data
        assertEquals(listOf(activity.currentFragment()), activity.vehicleLiveData.observers.filterIsInstance<MapFragment>())
        // In all there are two observers: the current map fragment and one other.
        assertEquals(2, activity.vehicleLiveData.observers.size)
    }

    @Test
    fun aTapOnAMarkerOpensItsPopup() {
        val (activity, map) = openMap()
        val train = vehicles(map).first { it.isLiveFromEMIG && it.isLiveFromVonatinfo && !it.trainNumber.isNullOrEmpty() }
        // Zoom 13 and centring on the train put its marker on screen.
        map.controller.setZoom(13.0)
        map.controller.setCenter(GeoPoint(train.latitude, train.longitude))
        shadowOf(Looper.getMainLooper()).idle()
        // The vehicle is passed to toPixels as a geo point.
        val point = map.projection.toPixels(train, null)
        val time = SystemClock.uptimeMillis()
        // A down and an up event 50 ms apart, 5 px above the vehicle's point, make a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x.toFloat(), point.y - 5f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x.toFloat(), point.y - 5f, 0))
        // Idling 500 ms lets the tap be recognised and the popup be added under the tag
        // "TrainPopup".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val popup = (activity.currentFragment() as MapFragment).childFragmentManager.findFragmentByTag("TrainPopup") as TrainPopup
        shadowOf(Looper.getMainLooper()).idle()
        val view = popup.requireView()
        assertEquals(train.trainNumber, view.findViewById<TextView>(R.id.trainDetailTrainNumber).text.toString())
        assertEquals("${train.typeNo} ${train.serialNo} ${train.name}", view.findViewById<TextView>(R.id.trainDetailTrainCat).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.trainDetailRoute).text.startsWith("Budapest-"))
        // The update-time text is checked only after this further 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(view.findViewById<TextView>(R.id.trainDetailUpdateTime).text.matches(Regex("Vehicle: \\d+ s Train: \\d+ s")))
        view.findViewById<View>(R.id.trainDetailCloseButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A popup that is still being removed counts as closed, as does one that is no longer
        // added.
        assertTrue(popup.isRemoving || !popup.isAdded)
    }
}
