/*
 * MappedVehicle keeps one map marker's state, merged from two position feeds called EMIG and
 * Vonatinfo. Each feed has its own raw coordinate pair and its own timestamp. The factory
 * functions build a one-feed snapshot. updateFromEMIG and updateFromVonatinfo then copy one feed's
 * fields from such a snapshot into an existing instance, holding the instance lock. The position
 * getters choose a slot by validity and timestamps. The liveness and age checks compare the
 * timestamps with the current time, and the string forms save and restore subsets of the fields.
 */
package com.obvilio.vonatdroid.ui.map

import android.util.Log
import com.obvilio.vonatdroid.rollingstock.Rollingstock
import com.obvilio.vonatdroid.rollingstock.Vehicle
import java.io.Serializable
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.atomic.AtomicInteger
import org.osmdroid.api.IGeoPoint

/**
 * IGeoPoint lets osmdroid place this object as a map point. Serializable lets it be stored in
 * serialized form.
 */
class MappedVehicle : IGeoPoint, Serializable {

    companion object {
        private const val TAG = "MappedVehicle"

        /**
         * These sentinels mark unset slots; the valid* getters turn them into null.
         */
        const val INVALID_HEADING_VALUE = -1000
        const val INVALID_SPEED_VALUE = -1000
        /**
         * A coordinate of exactly 0 counts as missing, so a slot with a real 0 latitude or
         * longitude is never chosen as a position.
         */
        const val INVALID_LATLONG_VALUE = 0
        const val INVALID_DELAY_VALUE = -9999

        // Age limits (in seconds)
        const val EMIG_SPEED_MAX_AGE_SECONDS = 90L
        const val EMIG_HEADING_MAX_AGE_SECONDS = 180L
        /**
         * EMIG's position is kept unless Vonatinfo's timestamp is more than 60 s newer. With
         * Vonatinfo at 12:01:30 the cutoff is 12:00:30: EMIG at 12:00:40 wins, while EMIG at
         * 12:00:20 loses.
         */
        const val VONATINFO_NEWER_THRESHOLD_SECONDS = 60L
        const val LIVE_TIMEOUT_SECONDS = 180L  // 3 minutes
        /**
         * outdated() uses the full 19 hours, but fromArchiveString adds only 18, so archive
         * entries are dropped one hour sooner.
         */
        const val MAX_ARCHIVE_HOURS = 19L

        /**
         * Create MappedVehicle from EMIG data
         */
        fun fromEMIG(
            id: String?,
            uic: String?,
            trainNumber: String?,
            lat: Int,
            lon: Int,
            heading: Int,
            speed: Int,
            typeInEMIG: String?,
            timestamp: LocalDateTime
        ): MappedVehicle {
            // Only the EMIG slots and timestamp are set. The Vonatinfo slots stay 0, so the
            // position getters pick EMIG for this snapshot.
            return MappedVehicle().apply {
                this.id = id
                this.latFromEMIG.set(lat)
                this.lonFromEMIG.set(lon)
                this.heading.set(heading)
                this.speed.set(speed)
                this.trainNumber = trainNumber
                this.typeInEMIG = typeInEMIG
                this.uic = uic
                this.lastUpdateFromEMIG = timestamp
            }
        }

        /**
         * Create MappedVehicle from Vonatinfo data
         */
        fun fromVonatinfo(
            id: String?,
            lat: Int,
            lon: Int,
            trainNumber: String?,
            origin: String?,
            destination: String?,
            delay: Int?,
            timestamp: LocalDateTime
        ): MappedVehicle {
            return MappedVehicle().apply {
                this.id = id
                this.latFromVonatinfo.set(lat)
                this.lonFromVonatinfo.set(lon)
                this.trainNumber = trainNumber
                this.origin = origin
                this.destination = destination
                // A missing delay is stored as the sentinel, so validDelay later reports null.
                if (delay != null) this.delay.set(delay) else this.delay.set(INVALID_DELAY_VALUE)
                this.lastUpdateFromVonatinfo = timestamp
            }
        }

        /**
         * Create MappedVehicle from archive string
         */
        fun fromArchiveString(archivedVehicle: String): MappedVehicle? {
            return try {
                // Fields are read in getArchiveString's order: id^trainNumber^uic^EMIG
                // epoch^Vonatinfo epoch. Only index 3 is used, for the age check. For example, an
                // entry saved 17 h ago is kept and one saved 18 h ago is dropped; a "0" epoch is
                // always dropped. The restored object gets no timestamps, so outdated() is true
                // for it until a feed updates it.
                val params = archivedVehicle.split("^")
                if (params.size >= 4) {
                    val time = LocalDateTime.ofEpochSecond(params[3].toLong(), 0, ZoneOffset.UTC)
                    if (time.plusHours(MAX_ARCHIVE_HOURS - 1).isAfter(LocalDateTime.now())) {
                        MappedVehicle().apply {
                            this.id = params[0].trim()
                            this.trainNumber = params[1].trim()
                            this.uic = params[2].trim()
                        }
                    } else null
                } else null
            } catch (ex: Exception) {
                // A non-numeric epoch or any other parse error yields null instead of propagating.
                Log.e(TAG, null, ex)
                null
            }
        }

        /**
         * Create MappedVehicle from compressed EMIG string
         */
        fun fromEMIGCompressedString(s: String, timestamp: LocalDateTime): MappedVehicle? {
            // Null fields were written as the text "null" and come back as null. A non-numeric
            // coordinate, heading or speed throws here uncaught.
            val arr = s.split("|").map { if (it == "null") null else it }
            // Fields come in the order EMIGCompressedString writes them; fewer than 8 gives null.
            return if (arr.size >= 8) {
                fromEMIG(
                    arr[0], arr[1], arr[2],
                    arr[3]!!.toInt(), arr[4]!!.toInt(),
                    arr[5]!!.toInt(), arr[6]!!.toInt(),
                    arr[7], timestamp
                )
            } else null
        }
    }

    var id: String? = null
    /**
     * The numeric fields are AtomicIntegers. Updates change them with set(), so code holding a
     * reference to one keeps seeing the current value.
     */
    var heading: AtomicInteger = AtomicInteger(INVALID_HEADING_VALUE)
    var speed: AtomicInteger = AtomicInteger(INVALID_SPEED_VALUE)
    var trainNumber: String? = null
    var typeInEMIG: String? = null
    var uic: String? = null
    var elviraId: String? = null

    // Raw position slots, one pair per data source
    var latFromVonatinfo = AtomicInteger(INVALID_LATLONG_VALUE)
    var lonFromVonatinfo = AtomicInteger(INVALID_LATLONG_VALUE)
    var latFromEMIG = AtomicInteger(INVALID_LATLONG_VALUE)
    var lonFromEMIG = AtomicInteger(INVALID_LATLONG_VALUE)

    // Separate timestamps for each update type
    var lastUpdateFromEMIG: LocalDateTime? = null
    var lastUpdateFromVonatinfo: LocalDateTime? = null

    // Static info from Vonatinfo
    var origin: String? = null
    var destination: String? = null
    var delay: AtomicInteger = AtomicInteger(INVALID_DELAY_VALUE)

    /**
     * Caches the Rollingstock lookup made by getVehicle.
     */
    private var v: Vehicle? = null

    // ==================== POSITION LOGIC ====================

    /**
     * Returns the latitude to display on the map.
     *
     * Logic:
     * 1. If both EMIG and Vonatinfo have valid positions:
     *      - Use EMIG if both timestamps are known and EMIG's is later than
     *        Vonatinfo's timestamp - VONATINFO_NEWER_THRESHOLD_SECONDS
     * 2. If only EMIG has a valid position, use EMIG
     * 3. Otherwise return the Vonatinfo value
     */
    override fun getLatitudeE6(): Int {
        // Takes the same lock as the update methods, so the four coordinates and two timestamps
        // are read from a single update state.
        synchronized(this) {
            val emigLat = latFromEMIG.get()
            val emigLon = lonFromEMIG.get()
            val vonatLat = latFromVonatinfo.get()
            val vonatLon = lonFromVonatinfo.get()

            val emigTime = lastUpdateFromEMIG
            val vonatTime = lastUpdateFromVonatinfo

            // A source counts as having a position only if both of its coordinates differ from the
            // sentinel.
            val hasEmigPos = emigLat != INVALID_LATLONG_VALUE && emigLon != INVALID_LATLONG_VALUE
            val hasVonatPos = vonatLat != INVALID_LATLONG_VALUE && vonatLon != INVALID_LATLONG_VALUE

            // If both sources have positions but either timestamp is null, control falls through
            // to the Vonatinfo value.
            if (hasEmigPos && hasVonatPos) {
                // Both sources have valid positions - prefer EMIG if it's recent enough compared to Vonatinfo
                if (emigTime != null && vonatTime != null &&
                    emigTime.isAfter(vonatTime.minusSeconds(VONATINFO_NEWER_THRESHOLD_SECONDS))) {
                    return emigLat
                }
            } else if (hasEmigPos) {
                return emigLat
            }
            // When neither source has a position, this returns the sentinel 0.
            return vonatLat
        }
    }

    /**
     * Returns the longitude to display on the map.
     * Same logic as latitude - both must use the same source for marker placement.
     */
    override fun getLongitudeE6(): Int {
        // Must stay identical to getLatitudeE6 and getPositionSource; otherwise a marker could mix
        // EMIG latitude with Vonatinfo longitude.
        synchronized(this) {
            val emigLat = latFromEMIG.get()
            val emigLon = lonFromEMIG.get()
            val vonatLat = latFromVonatinfo.get()
            val vonatLon = lonFromVonatinfo.get()

            val emigTime = lastUpdateFromEMIG
            val vonatTime = lastUpdateFromVonatinfo

            val hasEmigPos = emigLat != INVALID_LATLONG_VALUE && emigLon != INVALID_LATLONG_VALUE
            val hasVonatPos = vonatLat != INVALID_LATLONG_VALUE && vonatLon != INVALID_LATLONG_VALUE

            if (hasEmigPos && hasVonatPos) {
                if (emigTime != null && vonatTime != null &&
                    emigTime.isAfter(vonatTime.minusSeconds(VONATINFO_NEWER_THRESHOLD_SECONDS))) {
                    return emigLon
                }
            } else if (hasEmigPos) {
                return emigLon
            }
            return vonatLon
        }
    }

    /**
     * The E6 values are millionths of a degree: 47500000 becomes 47.5.
     */
    override fun getLatitude(): Double = getLatitudeE6() / 1E6
    override fun getLongitude(): Double = getLongitudeE6() / 1E6

    /**
     * Reads the fields without the lock. If neither source has a position, it still reports
     * VONATINFO.
     */
    fun getPositionSource(): PositionSource {
        try {
            val vonatTime = lastUpdateFromVonatinfo
            val emigTime = lastUpdateFromEMIG

            // Same choice as getLatitudeE6: EMIG when only it has a position, or when both have
            // one and its timestamp is recent enough.
            val hasEmigPos = latFromEMIG.get() != INVALID_LATLONG_VALUE && lonFromEMIG.get() != INVALID_LATLONG_VALUE
            val hasVonatPos = latFromVonatinfo.get() != INVALID_LATLONG_VALUE && lonFromVonatinfo.get() != INVALID_LATLONG_VALUE
            return if (hasEmigPos && (!hasVonatPos || emigTime != null && vonatTime != null &&
                emigTime.isAfter(vonatTime.minusSeconds(VONATINFO_NEWER_THRESHOLD_SECONDS)))) {
                PositionSource.EMIG
            } else {
                PositionSource.VONATINFO
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
            return PositionSource.UNKNOWN
        }
    }

    enum class PositionSource { UNKNOWN, EMIG, VONATINFO }

    val name: String? get() = getVehicle()?.name

    /**
     * True only when the train number starts with "H"; a null train number gives false.
     */
    val isHEV: Boolean get() = trainNumber?.startsWith("H") ?: false

    val validDelay: Int? get() {
        val d = delay.get()
        return if (d != INVALID_DELAY_VALUE) d else null
    }

    /**
     * Speed is only valid if recent EMIG update exists
     */
    val validSpeed: Int? get() {
        val s = speed.get()
        if (s == INVALID_SPEED_VALUE) return null

        val emigTime = lastUpdateFromEMIG
        if (emigTime == null) return null

        val age = Duration.between(emigTime, LocalDateTime.now()).seconds
        if (age >= EMIG_SPEED_MAX_AGE_SECONDS) return null

        return s
    }

    /**
     * Heading is only valid if:
     * - Vehicle is moving (speed >= 1)
     * - Recent EMIG update exists
     */
    val validHeading: Int? get() {
        val speedValue = speed.get()
        // Because this is <= 0, it also rejects the speed sentinel -1000.
        if (speedValue <= 0) return null  // Not moving = no valid heading

        val h = heading.get()
        if (h == INVALID_HEADING_VALUE) return null

        val emigTime = lastUpdateFromEMIG
        if (emigTime == null) return null

        val age = Duration.between(emigTime, LocalDateTime.now()).seconds
        if (age >= EMIG_HEADING_MAX_AGE_SECONDS) return null

        return h
    }

    /**
     * An EMIG type code takes precedence over the train number. Code "T" means freight only when
     * there is no train number.
     */
    val trainType: TrainType get() {
        return if (typeInEMIG != null) {
            when (typeInEMIG) {
                "T" -> if (trainNumber.isNullOrEmpty()) TrainType.FREIGHT else TrainType.UNKNOWN
                "S" -> TrainType.PASSENGER
                else -> TrainType.UNKNOWN
            }
        } else {
            // Without an EMIG code, the number decides: 35000 gives PASSENGER, 25000 gives
            // UNKNOWN, 45000 gives FREIGHT, and a non-numeric "H123" gives UNKNOWN.
            val tn = trainNumber?.toLongOrNull() ?: return TrainType.UNKNOWN
            if ((tn in 1..19999) || (tn in 30000..39999)) TrainType.PASSENGER
            else if (tn >= 40000) TrainType.FREIGHT
            else TrainType.UNKNOWN
        }
    }

    enum class TrainType { FREIGHT, PASSENGER, UNKNOWN }

    /**
     * Looks up the vehicle only when typeNo is non-null. A null result is not cached, so the
     * lookup is repeated on the next call.
     */
    private fun getVehicle(): Vehicle? {
        if (v == null) {
            val t = typeNo
            val n = serialNo
            if (t != null) v = Rollingstock.get(t, n)
        }
        return v
    }

    val no: String? get() {
        val t = typeNo
        val n = serialNo
        return if (t.isNullOrBlank() || n.isNullOrBlank()) null else "$t $n"
    }

    /**
     * Takes uic characters 4 to 7 and strips leading zeros. For example, "915504310123" gives
     * "0431", which becomes "431". A uic of 4 characters or fewer gives null.
     */
    val typeNo: String? get() {
        val u = uic ?: return null
        if (u.length > 4) {
            val endIndex = Math.min(u.length, 8)
            return u.substring(4, endIndex).trimStart('0')
        }
        return null
    }

    /**
     * Takes everything from index 8 except the last character, so "915504310123" gives "012". A
     * 9-character uic gives "", which makes `no` null.
     */
    val serialNo: String? get() {
        val u = uic ?: return null
        if (u.length > 8)
            return u.substring(8, u.length - 1)
        return null
    }

    val displayValue: String? get() {
        try {
            // Without a uic the label is the train number; with one it is type, serial and
            // Rollingstock name. Either way the route is appended only when both ends are
            // non-empty.
            return if (uic.isNullOrEmpty()) {
                var result: String? = trainNumber
                if (!origin.isNullOrEmpty() && !destination.isNullOrEmpty()) {
                    result += " $origin - $destination"
                }
                result
            } else {
                var result = "$typeNo $serialNo ($name)"
                if (!origin.isNullOrEmpty() && !destination.isNullOrEmpty()) {
                    result += " $origin - $destination"
                }
                result
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
            return null
        }
    }

    val type: Vehicle.Type get() {
        return getVehicle()?.type ?: Vehicle.Type.OTHER
    }

    /**
     * The train number is appended because the uic branch of displayValue leaves it out. On error
     * the method returns true, so the vehicle stays visible.
     */
    fun fitsFilter(filterText: String?): Boolean {
        try {
            if (filterText.isNullOrEmpty()) return true

            var dv = displayValue ?: ""
            if (trainNumber != null) dv += " $trainNumber"
            return dv.contains(filterText, ignoreCase = true)
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
            return true
        }
    }

    /**
     * True only when each feed is either missing or older than 19 hours. A vehicle with no
     * timestamps is therefore outdated.
     */
    fun outdated(): Boolean {
        return (lastUpdateFromEMIG == null || lastUpdateFromEMIG!!.plusHours(MAX_ARCHIVE_HOURS).isBefore(LocalDateTime.now()))
                && (lastUpdateFromVonatinfo == null || lastUpdateFromVonatinfo!!.plusHours(MAX_ARCHIVE_HOURS).isBefore(LocalDateTime.now()))
    }

    val isFastTrain: Boolean get() = false

    /**
     * A vehicle is live when either feed updated it within the last 180 s.
     */
    fun live(): Boolean = isLiveFromVonatinfo || isLiveFromEMIG

    val isLiveFromVonatinfo: Boolean get() {
        return lastUpdateFromVonatinfo != null &&
                lastUpdateFromVonatinfo!!.plusSeconds(LIVE_TIMEOUT_SECONDS).isAfter(LocalDateTime.now())
    }

    val isLiveFromEMIG: Boolean get() {
        return lastUpdateFromEMIG != null &&
                lastUpdateFromEMIG!!.plusSeconds(LIVE_TIMEOUT_SECONDS).isAfter(LocalDateTime.now())
    }

    val anyLastUpdate: LocalDateTime get() {
        val eu = lastUpdateFromEMIG
        val vu = lastUpdateFromVonatinfo
        if (eu != null && vu != null) {
            return if (eu.isAfter(vu)) eu else vu
        }
        // When neither feed has updated, the epoch start is returned, so the value is never null.
        return eu ?: vu ?: LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC)
    }

    // ==================== UPDATE LOGIC ====================

    /**
     * Sets the EMIG timestamp, falling back to the current time.
     */
    private fun updateFromEMIG(d: LocalDateTime?) {
        lastUpdateFromEMIG = if (d != null) d else LocalDateTime.now()
    }

    private fun updateFromVonatinfo(d: LocalDateTime?) {
        lastUpdateFromVonatinfo = if (d != null) d else LocalDateTime.now()
    }

    /**
     * Update this MappedVehicle with new EMIG data.
     * Only touches EMIG-specific fields.
     */
    fun updateFromEMIG(source: MappedVehicle) {
        try {
            synchronized(this) {
                // EMIG position - raw slot
                this.latFromEMIG.set(source.latFromEMIG.get())
                this.lonFromEMIG.set(source.lonFromEMIG.get())

                // EMIG movement data
                this.speed.set(source.speed.get())
                // A missing speed also clears heading. This makes validHeading agree with
                // validSpeed.
                if (this.speed.get() == INVALID_SPEED_VALUE)
                    this.heading.set(INVALID_HEADING_VALUE)
                else
                    this.heading.set(source.heading.get())

                // EMIG identification
                this.trainNumber = source.trainNumber
                this.uic = source.uic

                // Timestamp
                updateFromEMIG(source.lastUpdateFromEMIG)
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Merge the Vonatinfo position slot and static data from Vonatinfo.
     * Does NOT touch the Vonatinfo timestamp.
     */
    fun mergeFromVonatInfo(source: MappedVehicle) {
        try {
            synchronized(this) {
                this.latFromVonatinfo.set(source.latFromVonatinfo.get())
                this.lonFromVonatinfo.set(source.lonFromVonatinfo.get())
                this.trainNumber = source.trainNumber
                this.origin = source.origin
                this.destination = source.destination
                this.delay.set(source.delay.get())
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Update from Vonatinfo.
     * Merges position and static data and updates the Vonatinfo timestamp.
     */
    fun updateFromVonatinfo(source: MappedVehicle) {
        try {
            synchronized(this) {
                // Position and static data
                mergeFromVonatInfo(source)

                // Timestamp
                updateFromVonatinfo(source.lastUpdateFromVonatinfo)
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Uses the uic when present, else "N" followed by the train number.
     */
    val key: String get() {
        return if (!uic.isNullOrEmpty()) uic!! else "N$trainNumber"
    }

    /**
     * Returns null unless both trainNumber and uic are set, since fromArchiveString needs them. A
     * missing timestamp is written as "0".
     */
    fun getArchiveString(): String? {
        return try {
            if (trainNumber.isNullOrEmpty() || uic.isNullOrEmpty()) {
                null
            } else {
                val n1 = lastUpdateFromEMIG
                val n2 = lastUpdateFromVonatinfo
                val s1 = if (n1 != null) n1.toEpochSecond(ZoneOffset.UTC).toString() else "0"
                val s2 = if (n2 != null) n2.toEpochSecond(ZoneOffset.UTC).toString() else "0"
                "$id^$trainNumber^$uic^$s1^$s2"
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
            null
        }
    }

    /**
     * A null field is printed as "null", which fromEMIGCompressedString turns back into null. No
     * timestamp is stored; the reader supplies one.
     */
    val EMIGCompressedString: String get() {
        return "$id|$uic|$trainNumber|${latFromEMIG.get()}|${lonFromEMIG.get()}|${heading.get()}|${speed.get()}|$typeInEMIG"
    }
}
