/*
 * Robolectric tests for the timetable model and the list adapters, built from hand-made Train and
 * TrainPoint values. Times are minutes from midnight, and -1 marks a missing value, as the train
 * helper's defaults show. The adapter tests create MainActivity without starting it, render rows
 * into a bare FrameLayout parent and hand each adapter the activity's vehicleLiveData. One test
 * feeds a single board line to StationDetailDataProvider through a fake URLConnection.
 */
package com.obvilio.vonatdroid.ui.stationDetail

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.timetable.Train
import com.obvilio.vonatdroid.timetable.TrainPoint
import com.obvilio.vonatdroid.ui.trainDetail.TrainDetailListAdapter
import java.net.URL
import java.net.URLConnection
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimetableRulesTest {
    /**
     * Builds a Train with every field fixed except the times, remarks, category and route number
     * under test. Every time except the planned departure defaults to -1.
     */
    private fun train(plannedDeparture: Int, recordedDeparture: Int = -1, prognosedDeparture: Int = -1, remarks: String = "",
                      trainCat: String = "személyvonat", plannedArrival: Int = -1, recordedArrival: Int = -1, routeNo: String = "") =
        Train("T1", "", "2612", routeNo, "", trainCat, 1, 2, "Budapest-Nyugati", "Vác", -1, -1,
            plannedArrival, plannedDeparture, recordedArrival, recordedDeparture, -1, prognosedDeparture,
            "1", remarks, "", "", null, null)

    @Test
    fun trainDelaysCrossMidnightAndPreferRecordedTimes() {
        // Planned 23:50 (1430) and recorded 00:10 (10): the delay is counted across midnight, 10 +
        // 1440 - 1430 = 20.
        assertEquals(20, train(23 * 60 + 50, recordedDeparture = 10).getDepartureDelayInMinutes())
        // The recorded 605 wins over the prognosed 700, so the delay is 5 and the departure two
        // checks below is 10:05.
        assertEquals(5, train(600, recordedDeparture = 605, prognosedDeparture = 700).getDepartureDelayInMinutes())
        // Without a recorded time the prognosed one counts, and running early gives a negative
        // delay: 598 - 600 = -2.
        assertEquals(-2, train(600, prognosedDeparture = 598).getDepartureDelayInMinutes())
        // With neither a recorded nor a prognosed time, the delay is 0.
        assertEquals(0, train(600).getDepartureDelayInMinutes())
        assertEquals(20, train(-1, plannedArrival = 23 * 60 + 50, recordedArrival = 10).getArrivalDelayInMinutes())
        assertEquals(LocalTime.of(10, 5), train(600, recordedDeparture = 605, prognosedDeparture = 700).departure)
        // A prognosed 700 minutes becomes 11:40.
        assertEquals(LocalTime.of(11, 40), train(600, prognosedDeparture = 700).departure)
        // A planned departure of -1 means there is no departure: hasDeparture is false and
        // departure is null.
        assertFalse(train(-1).hasDeparture())
        assertNull(train(-1).departure)
    }

    @Test
    fun serviceFlagsComeFromTheRemarks() {
        // Each service flag is detected from a Hungarian phrase in the remarks.
        assertTrue(train(600, remarks = "Kerékpárszállító kocsi").hasBicycle())
        assertTrue(train(600, remarks = "Kerékpárok a kijelölt helyen korlátozott számban").hasBicycleLimited())
        assertTrue(train(600, remarks = "2. osztályú kocsikkal közlekedik").hasSecondClassOnly())
        // A mention of first-class coaches cancels the second-class-only flag.
        assertFalse(train(600, remarks = "2. osztályú kocsikkal közlekedik, 1. osztályú kocsi is").hasSecondClassOnly())
        assertTrue(train(600, remarks = "Helyjegy váltása kötelező.").hasObligatorySeatReservation())
        // shortTrainCat abbreviates the category names: InterCity gives IC and InterRégió gives
        // IR.
        assertEquals("IC", train(600, trainCat = "InterCity").shortTrainCat)
        assertEquals("IR", train(600, trainCat = "InterRégió").shortTrainCat)
    }

    @Test
    fun trainPointDelays() {
        // After the code and name, the third time is compared with the first: 603 - 600 = 3.
        assertEquals(3, TrainPoint(1, "A", 600, 601, 603, -1, -1, -1).arrivalDelayMinutes)
        // The fourth time is compared with the second, across midnight: 10 + 1440 - 1435 = 15.
        assertEquals(15, TrainPoint(1, "A", -1, 23 * 60 + 55, -1, 10, -1, -1).departureDelayMinutes)
        // A value only in the fifth position yields null rather than an arrival delay.
        assertNull(TrainPoint(1, "A", 600, 601, -1, -1, 610, -1).arrivalDelayMinutes)
        // 540 against 600 stays -60 rather than wrapping into the next day.
        assertEquals(-60, TrainPoint(1, "A", 600, 601, 540, -1, -1, -1).arrivalDelayMinutes)
    }

    @Test
    fun boardRowsAreColouredByDelayBand() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val now = LocalTime.now().hour * 60 + LocalTime.now().minute
        // Sets the planned time an hour from now, kept below 1380 by the modulo so that planned +
        // 15 stays under 1440. For example, at 22:30 the value is (1350 + 60) % 1380 = 30.
        val planned = (now + 60) % 1380
        // Pairs each tested delay with the drawable its row is expected to use. 4 and 5 sit on
        // either side of a change from an on-time drawable to a delayed one.
        val bands = mapOf(0 to R.drawable.delay_item_on_time_0, 4 to R.drawable.delay_item_on_time, 5 to R.drawable.delay_item_min_5,
            10 to R.drawable.delay_item_min_10, 15 to R.drawable.delay_item_min_15)
        for ((delay, drawable) in bands) {
            val trains = listOf(train(planned, prognosedDeparture = planned + delay))
            val adapter = StationDetailListAdapter(activity, R.layout.station_detail_row, trains, activity.vehicleLiveData)
            val row = adapter.getView(0, null, FrameLayout(activity))
            // createdFromResId identifies the resource the row's background was created from.
            assertEquals("delay $delay", drawable, shadowOf(row.findViewById<android.view.View>(R.id.stationListItemRoot).background).createdFromResId)
        }
    }

    @Test
    fun recycledRowsShowOnlyTheirOwnTrainOrStop() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val parent = FrameLayout(activity)
        val planned = (LocalTime.now().hour * 60 + LocalTime.now().minute + 60) % 1380
        // a route number without a text colour still fills the row
        val trains = listOf(train(planned, prognosedDeparture = planned + 15, routeNo = "S70"), train(-1, prognosedDeparture = planned))
        val board = StationDetailListAdapter(activity, R.layout.station_detail_row, trains, activity.vehicleLiveData)
        val row = board.getView(0, null, parent)
        assertEquals("S70", row.findViewById<TextView>(R.id.routeNo).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.toptext).text.isNotEmpty())
        // a train without a planned time leaves nothing of the row's last train
        val recycledRow = board.getView(1, row, parent)
        assertEquals("", recycledRow.findViewById<TextView>(R.id.toptext).text.toString())
        assertNull(recycledRow.findViewById<View>(R.id.stationListItemRoot).background)

        // Row 1 has 603 (10:03) in its third time slot. Row 2 has only -1 there, so reusing row
        // 1's view for it must blank both recorded cells.
        val points = listOf(TrainPoint(-1, null, -1, -1, -1, -1, -1, -1), TrainPoint(1, "A", 600, 601, 603, 604, -1, -1), TrainPoint(2, "B", 610, 611, -1, -1, -1, -1))
        val stops = TrainDetailListAdapter(activity, R.layout.train_detail_timetable_row, points, activity.vehicleLiveData)
        val stop = stops.getView(1, null, parent)
        assertEquals("10:03", stop.findViewById<TextView>(R.id.tr_rec_arrival).text.toString())
        val recycledStop = stops.getView(2, stop, parent)
        assertEquals("", recycledStop.findViewById<TextView>(R.id.tr_rec_arrival).text.toString())
        assertEquals("", recycledStop.findViewById<TextView>(R.id.tr_rec_departure).text.toString())
    }

    @Test
    fun aBoardRowWithoutItsTrailingEmptyFieldsIsRead() {
        // Ten values followed by three empty fields, well short of the 21 fields that StandIn's
        // board writes. It must still yield exactly one Train with its destination.
        val row = "2612|obvilio-1|Budapest-Nyugati|Vác|5510033|5510447|10:00|10:05|10:00|10:05|||\n"
        // This connection only serves the row as its input stream, and connect does nothing, so no
        // socket is opened.
        val connection = object : URLConnection(URL("http://proxy.example/")) {
            override fun connect() {}
            override fun getInputStream() = row.byteInputStream()
        }
        // getTrains is private, so it is reached through reflection with the connection as its
        // only argument.
        val getTrains = StationDetailDataProvider::class.java.getDeclaredMethod("getTrains", URLConnection::class.java).apply { isAccessible = true }
        val trains = getTrains.invoke(StationDetailDataProvider(5510033), connection) as List<*>
        assertEquals("Vác", (trains.single() as Train).toName)
    }
}
