/*
 * Robolectric tests that drive the station board through the running app. Each test opens the
 * board for a station code through the navigation graph and waits until its list has rows. The
 * tests then check row texts, the pin toggle stored in shared preferences and the switch between
 * departures and arrivals. They also follow a click from the board to train detail and on to the
 * map. openBoard is the shared entry point, and its returned activity and list feed every later
 * assertion. Updates pushed from a background thread are checked in two steps: the list is
 * unchanged right after the thread joins and changes only once the main looper is idled.
 */
package com.obvilio.vonatdroid.ui.stationDetail

import android.content.Context
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.currentFragment
import com.obvilio.vonatdroid.actionBarMenu
import com.obvilio.vonatdroid.startApp
import com.obvilio.vonatdroid.timetable.Train
import com.obvilio.vonatdroid.timetable.TrainPoint
import com.obvilio.vonatdroid.ui.map.MapFragment
import com.obvilio.vonatdroid.ui.trainDetail.TrainDetailFragment
import com.obvilio.vonatdroid.waitUntil
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StationBoardTest {
    /**
     * Station code of Budapest-Nyugati. The first test expects the board to show that name for it,
     * and the expected pin strings are built from it.
     */
    private val nyugati = 5510033

    /**
     * Passes the code under the key PLC together with a title, then blocks until the adapter
     * reports at least one row, so callers never read a board that is still loading. The null-safe
     * chain covers the moments before the fragment's view or adapter exists.
     */
    private fun openBoard(plc: Int = nyugati): Pair<MainActivity, ListView> {
        val activity = startApp()
        activity.findNavController(R.id.nav_host_fragment_activity_main)
            .navigate(R.id.navigation_station_detail, bundleOf("PLC" to plc, "title" to "board"))
        waitUntil("departures") { (activity.findViewById<ListView>(R.id.stationDetailListView)?.adapter?.count ?: 0) > 0 }
        return activity to activity.findViewById<ListView>(R.id.stationDetailListView)!!
    }

    @Test
    fun showsDeparturesWithTimesPinsTheStationAndSwitchesToArrivals() {
        val (activity, list) = openBoard()
        assertEquals("Budapest-Nyugati", activity.findViewById<TextView>(R.id.stationName)!!.text.toString())
        assertEquals("DEPARTURES", activity.findViewById<TextView>(R.id.stationDetailMode)!!.text.toString())
        val row = list.adapter.getView(0, null, list)
        val top = row.findViewById<TextView>(R.id.toptext).text.toString()
        // Accepts one time or a planned→actual pair, then the destination and a digit in
        // parentheses, for example "10:15→10:20 Vác (3)".
        assertTrue(top, top.matches(Regex("\\d\\d:\\d\\d(→\\d\\d:\\d\\d)? Vác \\(\\d\\)")))
        assertEquals("S70", row.findViewById<TextView>(R.id.routeNo).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.bottomtext).text.toString().contains("26"))
        // no arrivals at the terminus of these trains: every listed train departs from here
        assertTrue((0 until list.adapter.count).all { (list.adapter.getItem(it) as Train).hasDeparture() })

        // The first press stores the code followed by a bar. The second press removes it and
        // leaves an empty string rather than null.
        activity.actionBarMenu().performIdentifierAction(R.id.station_detail_fav, 0)
        val pins = RuntimeEnvironment.getApplication().getSharedPreferences("vonatdroid_ng_pinned", Context.MODE_PRIVATE)
        assertEquals("$nyugati|", pins.getString("pinnedStations", null))
        activity.actionBarMenu().performIdentifierAction(R.id.station_detail_fav, 0)
        assertEquals("", pins.getString("pinnedStations", null))
        // a pinned code that ends in this station's code is a different station
        pins.edit().putString("pinnedStations", "1$nyugati|").commit()
        activity.actionBarMenu().performIdentifierAction(R.id.station_detail_fav, 0)
        // The toggle must compare whole bar-separated entries. With "15510033|" stored, pinning
        // appends "5510033|", and unpinning then removes only that entry.
        assertEquals("1$nyugati|$nyugati|", pins.getString("pinnedStations", null))
        activity.actionBarMenu().performIdentifierAction(R.id.station_detail_fav, 0)
        assertEquals("1$nyugati|", pins.getString("pinnedStations", null))

        // trains delivered on the provider's thread reach the list on the UI thread
        val count = list.adapter.count
        val first = list.adapter.getItem(0) as Train
        // The update runs on a plain thread and join waits for it to finish. The next assertion
        // then shows the adapter still holds the old count until the main looper runs the work
        // posted to it.
        Thread { (activity.currentFragment() as StationDetailFragment).update(mutableListOf(first)) }.apply { start(); join() }
        assertEquals(count, list.adapter.count)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, list.adapter.count)

        // After the switch the list is empty, because every train listed above departs from this
        // station and none arrives here.
        activity.actionBarMenu().performIdentifierAction(R.id.station_detail_arrivals, 0)
        assertEquals("ARRIVALS", activity.findViewById<TextView>(R.id.stationDetailMode)!!.text.toString())
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun aTrainOnItsWayShowsItsStopsAndOpensTheMapOnIt() {
        val (activity, list) = openBoard()
        val now = LocalTime.now()
        // Picks the latest train whose departure is before now, meaning one already on its way.
        // The !! relies on the first test's finding that every listed train has a departure, and
        // last throws if no train has left yet.
        val position = (0 until list.adapter.count).last { (list.adapter.getItem(it) as Train).departure!!.isBefore(now) }
        val train = list.adapter.getItem(position) as Train
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        waitUntil("train detail") { activity.currentFragment() is TrainDetailFragment }
        val stops = activity.findViewById<ListView>(R.id.trainDetailListView)!!
        // Six rows: a header at position 0, then the five stops from Budapest-Nyugati at position
        // 1 to Vác at position 5.
        waitUntil("stops") { stops.adapter.count == 6 }
        val header = stops.adapter.getView(0, null, stops)
        assertEquals("Station", header.findViewById<TextView>(R.id.tr_head_station).text.toString())
        val first = stops.adapter.getView(1, null, stops)
        assertEquals("Budapest-Nyugati", first.findViewById<TextView>(R.id.tr_station).text.toString())
        assertTrue(first.findViewById<TextView>(R.id.tr_rec_departure).text.matches(Regex("\\d\\d:\\d\\d")))
        val last = stops.adapter.getView(5, null, stops)
        assertEquals("Vác", last.findViewById<TextView>(R.id.tr_station).text.toString())
        // The terminal stop has no planned departure, so that cell is blank.
        assertEquals("", last.findViewById<TextView>(R.id.tr_plan_departure).text.toString())

        // Waits until the navigate item exists and is enabled before pressing it.
        waitUntil("show on map enabled") { activity.actionBarMenu().findItem(R.id.train_detail_navigate)?.isEnabled == true }
        activity.actionBarMenu().performIdentifierAction(R.id.train_detail_navigate, 0)
        waitUntil("map") { activity.currentFragment() is MapFragment }
        val map = activity.currentFragment() as MapFragment
        // The map is opened with the clicked train's number as its argument.
        assertEquals(train.trainNumber, map.requireArguments().getString(MapFragment.ARG_TRAIN_NO))
        // the map jumps to the train once its vehicle is known
        waitUntil("jump to the train", 45) { map.trainNumber == null }
    }

    @Test
    fun forestRailwayStationsAndTrainsComeFromTheirOwnServer() {
        // 5580001 is the first stop of the forest line. The board's first train is expected to end
        // at Királyrét and to carry an id starting with obvilio-.
        val (activity, list) = openBoard(5580001)
        val train = list.adapter.getItem(0) as Train
        assertEquals("Királyrét", train.toName)
        assertTrue(train.jeId.startsWith("obvilio-"))
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // Nine rows: the header plus the eight forest stops.
        waitUntil("forest train stops") { (activity.findViewById<ListView>(R.id.trainDetailListView)?.adapter?.count ?: 0) == 9 }

        // stops delivered on the provider's thread reach the list on the UI thread
        val detail = activity.currentFragment() as TrainDetailFragment
        val stops = activity.findViewById<ListView>(R.id.trainDetailListView)!!
        // A single stop with only its second time set (600). After the looper runs, the nine rows
        // become two, which fits the header-first layout seen above.
        Thread { detail.update(listOf(TrainPoint(5580001, "Kismaros", -1, 600, -1, -1, -1, -1))) }.apply { start(); join() }
        assertEquals(9, stops.adapter.count)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, stops.adapter.count)
        // leaving the train for good ends its refresh thread
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // queueScheduler is private, so reflection reads it. After back navigation and an idle
        // looper, the executor must report that it is shut down.
        val scheduler = TrainDetailFragment::class.java.getDeclaredField("queueScheduler").apply { isAccessible = true }.get(detail)
        assertTrue((scheduler as java.util.concurrent.ExecutorService).isShutdown)
    }
}
