/*
 * Tests the track-work screen and its rules. It checks the list against the server's answer and
 * the TrackWork rules for danger, conflict and being in the future. It also checks the distance
 * used to rank works, the Hungarian row text built by TrackWorkListAdapter, and the rate limit of
 * TrackWorksQuery. Works are assembled by the work helper from station and line sections, and at
 * turns a station code into coordinates through Infra. rowText renders only the adapter's first
 * row.
 */
package com.obvilio.vonatdroid.ui.trackWorks

import android.content.Context
import android.location.Location
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.currentFragment
import com.obvilio.vonatdroid.inBudapest
import com.obvilio.vonatdroid.sys.Observer
import com.obvilio.vonatdroid.startApp
import com.obvilio.vonatdroid.ui.trackWorkDetail.TrackWorkDetailFragment
import com.obvilio.vonatdroid.ui.trackWorks.json.LineTrackWork
import com.obvilio.vonatdroid.ui.trackWorks.json.StationTrackWork
import com.obvilio.vonatdroid.ui.trackWorks.json.TrackWork
import com.obvilio.vonatdroid.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackWorksTest {
    /**
     * Station codes used as section ends. They equal the codes of the matching Station entries in
     * StandIn.
     */
    private val vac = 5510447
    private val kispest = 5510173
    private val nyugati = 5510033
    private val ujpest = 5510140
    private val dunakeszi = 5510371

    /**
     * Fixes every argument except the ones under test. endTime defaults to an hour from now, so a
     * default work counts as being in the future.
     */
    private fun work(workType: String = "vágányzár", endTime: Long = System.currentTimeMillis() + 3600_000L, flags: Int = 0,
                     stations: List<StationTrackWork> = emptyList(), lines: List<LineTrackWork> = emptyList()) =
        TrackWork(2026, 1, 1, "A", 0L, endTime, "V", null, workType, null, flags, stations, lines, "k")

    /**
     * A station section. Its default objType, Kitérő, is expected not to conflict, unlike teljes
     * állomás.
     */
    private fun station(tafId: Int, objType: String = "Kitérő") = StationTrackWork(tafId, objType, null, null, 0, 0, 0)
    /**
     * A line section from the start code to the end code; a trackFlags value of 1 is what makes it
     * conflict in the rules test.
     */
    private fun line(name: String, start: Int, end: Int, trackFlags: Int = 0) = LineTrackWork(name, "HU", start, end, 1, trackFlags, 0, 0, null)
    private fun at(plc: Int) = Location("").apply {
        latitude = com.obvilio.vonatdroid.infra.Infra.getMacroObject(plc)!!.lat
        longitude = com.obvilio.vonatdroid.infra.Infra.getMacroObject(plc)!!.lon
    }

    private fun rowText(vararg works: TrackWork): String {
        val context = RuntimeEnvironment.getApplication()
        val adapter = TrackWorkListAdapter(context, R.layout.track_works_row, works.toList())
        return adapter.getView(0, null, FrameLayout(context)).findViewById<TextView>(R.id.toptext).text.toString()
    }

    @Test
    fun listsTheServersFutureWorksNearestFirstAndOpensTheDetail() {
        // Stores Kőbánya-Kispest's coordinates under the keys the nearby-stations screen uses,
        // giving the list a location to rank works from.
        RuntimeEnvironment.getApplication().getSharedPreferences("vonatdroid_ng_stations_nearby", Context.MODE_PRIVATE).edit()
            .putFloat("lat", 47.46398f).putFloat("lon", 19.14956f).commit()
        val activity = startApp(R.id.navigation_track_works)
        val list = activity.findViewById<ListView>(R.id.trackWorkListView)!!
        waitUntil("track works") { list.adapter.count > 0 }
        // the work that ended an hour ago is left out; the danger comes first, then the one at the location
        assertEquals(listOf("veszélyhelyzet", "karbantartás", "vágányzár"),
            (0 until list.adapter.count).map { (list.adapter.getItem(it) as TrackWork).workType })
        val row = list.adapter.getView(2, null, list).findViewById<TextView>(R.id.toptext).text.toString()
        assertTrue(row, row.endsWith("-ig Budapest-Nyugati - Dunakeszi között a 70-es vonalon"))

        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        waitUntil("track work detail") { activity.currentFragment() is TrackWorkDetailFragment }
        val detail = activity.currentFragment()!!.requireView()
        assertEquals("veszélyhelyzet", detail.findViewById<TextView>(R.id.reason).text.toString())
        // Work 102 has one station and no line sections, so the lines text and its header are
        // hidden.
        assertEquals("Vác", detail.findViewById<TextView>(R.id.work_stations).text.toString())
        assertEquals(View.GONE, detail.findViewById<TextView>(R.id.work_lines).visibility)
        assertEquals(View.GONE, detail.findViewById<TextView>(R.id.header_work_lines).visibility)
    }

    @Test
    fun dangerConflictAndFutureRules() {
        assertTrue(work("veszélyhelyzet").isDanger)
        assertFalse(work().isDanger)
        // A line section with trackFlags 1 makes a conflict, and so does a station of type teljes
        // állomás.
        assertTrue(work(lines = listOf(line("70", nyugati, ujpest, trackFlags = 1))).isConflictingWork)
        assertTrue(work(stations = listOf(station(vac, "teljes állomás"))).isConflictingWork)
        // flag 4 marks a work without conflict whatever its sections say
        assertFalse(work(flags = 4, stations = listOf(station(vac, "teljes állomás"))).isConflictingWork)
        assertFalse(work(stations = listOf(station(vac))).isConflictingWork)
        // An endTime of 0 is the start of the epoch, long past.
        assertFalse(work(endTime = 0L).isInFuture)
        // endTime is a real epoch: a work ending in half an hour stays listed whatever the device's zone
        inBudapest { assertTrue(work(endTime = System.currentTimeMillis() + 1800_000L).isInFuture) }
    }

    @Test
    fun distanceRanking() {
        // without a location: danger first, then conflicting works, then the rest
        assertEquals(Float.MIN_VALUE, work("veszélyhelyzet").distanceTo(null))
        assertEquals(0f, work(stations = listOf(station(vac, "teljes állomás"))).distanceTo(null))
        assertEquals(1f, work(stations = listOf(station(vac))).distanceTo(null))
        // with one: the nearest of its stations and section ends; unknown places count as infinitely far
        val near = work(lines = listOf(line("70", nyugati, ujpest)))
        // The section ends at Újpest, so measured from Újpest the distance is within 1 of 0.
        assertEquals(0f, near.distanceTo(at(ujpest)), 1f)
        assertTrue(near.distanceTo(at(vac)) < work(stations = listOf(station(kispest))).distanceTo(at(vac)))
        // Code 1 has no station data, so the work counts as infinitely far away (Float.MAX_VALUE).
        assertEquals(Float.MAX_VALUE, work(stations = listOf(station(1))).distanceTo(at(vac)))
    }

    @Test
    fun rowsUseHungarianArticlesSuffixesAndMergeConnectingSections() {
        // The sections join at Újpest, and the repeated second section must not appear twice,
        // which gives one Nyugati to Dunakeszi span.
        val merged = rowText(work(lines = listOf(line("70", nyugati, ujpest), line("70", ujpest, dunakeszi), line("70", ujpest, dunakeszi))))
        assertTrue(merged, merged.endsWith(" Budapest-Nyugati - Dunakeszi között a 70-es vonalon"))
        // The article is az before a number read with a leading vowel and a otherwise. The suffix
        // follows the number's vowel harmony, and a name ending in a letter, such as 50a, takes no
        // suffix.
        val cases = mapOf("1" to "az 1-es", "5" to "az 5-ös", "50a" to "az 50a", "150" to "a 150-es",
            "2" to "a 2-es", "30" to "a 30-as", "100" to "a 100-as", "6" to "a 6-os", "3" to "a 3-as")
        for ((name, expected) in cases) {
            val text = rowText(work(lines = listOf(line(name, nyugati, ujpest))))
            assertTrue("$name: $text", text.endsWith(" között $expected vonalon"))
        }
        // The duplicate Vác is listed once. Several stations take the plural helyeken, while the
        // single-station case below takes helyen.
        val stations = rowText(work(stations = listOf(station(vac), station(vac), station(kispest)), lines = listOf(line("70", nyugati, ujpest))))
        assertTrue(stations, stations.endsWith(" Vác, Kőbánya-Kispest szolgálati helyeken és Budapest-Nyugati - Rákospalota-Újpest között a 70-es vonalon"))
        assertTrue(rowText(work(stations = listOf(station(vac)))).endsWith(" Vác szolgálati helyen"))
    }

    @Test
    fun asksTheServerAtMostOnceInFiveMinutes() {
        // Each run passes its result to the observer. A second run straight after the first is
        // expected to deliver null instead of asking the server again.
        val results = ArrayList<Any?>()
        val query = TrackWorksQuery()
        query.addObserver(Observer { results.add(it) })
        query.run()
        query.run()
        assertTrue(results[0] is List<*> && (results[0] as List<*>).isNotEmpty())
        assertNull(results[1])
    }
}
