/*
 * Holds one stop's planned, recorded and prognosed times in minutes after midnight, and derives
 * arrival and departure delays from the recorded versus planned values.
 */
package com.obvilio.vonatdroid.timetable

class TrainPoint(
    val plc:Int,
    val objectName: String?,
    var plannedArrival: Int,
    var plannedDeparture: Int,
    var recordedArrival: Int,
    var recordedDeparture: Int,
    var prognosedArrival: Int,
    var prognosedDeparture: Int
) {
    private fun getDelay(recorded: Int, planned: Int):Int? {
        // A missing recorded time yields null rather than zero.
        if (recorded < 0) {
            return null
        }
        var dif = recorded - planned
        // A large negative difference means the recorded time is past midnight.
        if (dif < (-120)) {
            // Example: planned 1435 and recorded 5 give -1430, which becomes 10; a difference of
            // -60 is kept as an early run.
            while (dif < 0) {
                dif += 1440
            }
        }
        return dif
    }

    val arrivalDelayMinutes: Int? get() {
        return getDelay(recordedArrival, plannedArrival)
    }

    val departureDelayMinutes: Int? get() {
        return getDelay(recordedDeparture, plannedDeparture)
    }
}
