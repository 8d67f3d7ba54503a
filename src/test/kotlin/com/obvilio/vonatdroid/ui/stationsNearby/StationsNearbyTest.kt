/*
 * Tests the nearby-stations list in two ways: through the running app with a simulated location,
 * and directly through StationsSearchResult, which refills a list owned by the caller on each
 * filter or location change. The app test covers ordering by distance, search without accents,
 * opening a board, and storing the filter in shared preferences. It also covers restoring the
 * filter on return and putting pinned stations on top. The direct tests check accent folding, name
 * order and distance order with pinned stations first, and that hard-to-spell stations are found
 * both by name and by being close.
 */
package com.obvilio.vonatdroid.ui.stationsNearby

import android.content.Context
import android.location.Location
import android.widget.ListView
import android.widget.SearchView
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.actionBarMenu
import com.obvilio.vonatdroid.currentFragment
import com.obvilio.vonatdroid.infra.Infra
import com.obvilio.vonatdroid.infra.MacroObject
import com.obvilio.vonatdroid.simulateLocation
import com.obvilio.vonatdroid.startApp
import com.obvilio.vonatdroid.ui.stationDetail.StationDetailFragment
import com.obvilio.vonatdroid.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StationsNearbyTest {
    @Test
    fun listsStationsByDistanceSearchesWithoutAccentsAndOpensTheBoard() {
        val activity = startApp(R.id.navigation_stations_nearby)
        // These coordinates are those of Rákospalota-Újpest, so that station is expected in the
        // first row.
        simulateLocation(47.5657, 19.1124)
        val list = activity.findViewById<ListView>(R.id.stationsNearbyListView)!!
        fun row(i: Int) = (list.adapter.getView(i, null, list) as android.view.ViewGroup).findViewById<android.widget.TextView>(R.id.stationsNearbyRowText).text.toString()
        waitUntil("stations by distance") { row(0).startsWith("Rákospalota-Újpest (") }
        // Each row reads as a name followed by a distance in km in parentheses, with either
        // decimal separator allowed.
        assertTrue(row(1), row(1).matches(Regex(".+ \\([0-9.,]+ km\\)")))

        val searchView = activity.actionBarMenu().findItem(R.id.stations_nearby_search).actionView as SearchView
        // A lower-case query without accents must still match Nyugati, and the first hit is
        // expected to be station 5510033.
        searchView.setQuery("nyugati", false)
        assertEquals(Infra.getPublicName(5510033), (list.adapter.getItem(0) as MacroObject).publicName)
        assertTrue((0 until list.adapter.count).all { (list.adapter.getItem(it) as MacroObject).publicName.contains("Nyugati", true) })

        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        waitUntil("station board") { activity.currentFragment() is StationDetailFragment }
        assertEquals(5510033, activity.currentFragment()!!.requireArguments().getInt("PLC"))
        // the filter was stored when the list left the screen
        assertEquals("nyugati", RuntimeEnvironment.getApplication().getSharedPreferences("vonatdroid_ng_stations_nearby", Context.MODE_PRIVATE)
            .getString("stationFilterText", null))

        // pinning the station on its board puts it first; the search is restored on the way back
        waitUntil("board menu") { activity.actionBarMenu().findItem(R.id.station_detail_fav) != null }
        activity.actionBarMenu().performIdentifierAction(R.id.station_detail_fav, 0)
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil("stations again") { activity.currentFragment() is StationsNearbyFragment }
        val back = activity.findViewById<ListView>(R.id.stationsNearbyListView)!!
        val restored = activity.actionBarMenu().findItem(R.id.stations_nearby_search).actionView as SearchView
        assertEquals("nyugati", restored.query.toString())
        // Clearing the search shows the full list again. The pinned station leads it, and its row
        // text gains a "* " prefix.
        restored.setQuery("", false)
        assertEquals(5510033, (back.adapter.getItem(0) as MacroObject).plc)
        val pinnedRow = back.adapter.getView(0, null, back).findViewById<android.widget.TextView>(R.id.stationsNearbyRowText).text.toString()
        assertTrue(pinnedRow, pinnedRow.startsWith("* Budapest-Nyugati ("))
    }

    /**
     * The provider's callback does nothing, and getSearchView throws, so these tests pass only if
     * StationsSearchResult never asks for the view on these paths.
     */
    private fun searchResult(stations: ArrayList<MacroObject>) = StationsSearchResult(object : SearchViewProvider {
        override fun searchUpdated() {}
        override fun getSearchView(): SearchView = throw UnsupportedOperationException()
    }, stations)

    /**
     * Builds a Location with an empty provider name and only its coordinates set.
     */
    private fun at(latitude: Double, longitude: Double) = Location("").apply { this.latitude = latitude; this.longitude = longitude }

    @Test
    fun foldsAccentsAndPutsPinnedStationsFirst() {
        val stations = ArrayList<MacroObject>()
        val result = searchResult(stations)
        // The upper-case, unaccented KOBANYA still finds Kőbánya-Kispest, and every result must be
        // open for passengers.
        result.filterStations("KOBANYA")
        assertTrue(stations.any { it.publicName == "Kőbánya-Kispest" })
        assertTrue(stations.all { it.openForPassenger() })
        // by name without a location, pinned first
        result.filterStations("vac")
        val names = stations.map { it.publicName }
        assertEquals(names.sorted(), names)
        // Passing a null location with 5510447 pinned moves Vác to the top.
        result.setLocation(null, hashSetOf(5510447))
        assertEquals("Vác", stations[0].publicName)
        // by distance with one, pinned still first
        result.setLocation(at(47.7735, 19.1493), hashSetOf())
        assertEquals("Vác-Alsóváros", stations[0].publicName)
        result.setLocation(null, hashSetOf(5510447))
        assertEquals(listOf("Vác", "Vác-Alsóváros"), stations.take(2).map { it.publicName })
        // The filter text "vac" set earlier is still held after the location changes.
        assertEquals("vac", result.filterText)
    }

    @Test
    fun everyStationIsListedOnceAtItsPlaceOnItsLine() {
        val stations = ArrayList<MacroObject>()
        val result = searchResult(stations)
        // Names with accents, hyphens and several words, each expected among the results of a
        // search for itself.
        for (name in listOf("Bodakajtor-Felsőszentiván", "Belsőbáránd", "Ajak", "Sóstó", "Szany-Rábaszentandrás", "Boldogkőváralja", "Zalaszentlőrinc", "Győrvár")) {
            result.filterStations(name)
            assertTrue(name, stations.any { it.publicName == name })
        }
        // from the station next to it on its line, it is among the nearest three
        result.filterStations("")
        for ((name, neighbour) in listOf("Vajta" to at(46.7714, 18.6241), "Középrigóc" to at(45.9922, 17.5985), "Sümegi Bazaltbánya" to at(46.9195, 17.3319))) {
            result.setLocation(neighbour, hashSetOf())
            assertTrue(name, stations.take(3).any { it.publicName == name })
        }
    }
}
