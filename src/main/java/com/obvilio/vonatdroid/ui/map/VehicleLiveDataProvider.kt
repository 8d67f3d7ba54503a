/*
 * Keeps a shared in-memory map of live rail vehicles and pushes filtered, distance-sorted
 * snapshots to its observers through sendUpdateEvent from the Observable interface. Each run()
 * does one refresh cycle. The cycle can pull engine positions from a relay cache. If that cache is
 * missing, empty or old, it falls back to a chain of EMIG requests and posts any fresh EMIG result
 * back to the relay. The cycle can also pull train data from Vonatinfo. Results are merged by
 * vehicle key, vehicles that are no longer live move into a per-train-number archive, the filtered
 * view is rebuilt, and the archive is written to shared preferences. restoreVehicles has to run
 * before the first refresh, because each save overwrites the stored string with whatever the
 * archive holds at that moment.
 */
package com.obvilio.vonatdroid.ui.map

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Build
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.obvilio.vonatdroid.sys.IEMIG_HOST
import com.obvilio.vonatdroid.sys.IEMIG_URL
import com.obvilio.vonatdroid.sys.METRONOM_URL
import com.obvilio.vonatdroid.sys.Observable
import com.obvilio.vonatdroid.sys.Observer
import com.obvilio.vonatdroid.sys.PREF_KEY_VEHICLES
import com.obvilio.vonatdroid.sys.StringUtils
import com.obvilio.vonatdroid.sys.VEHICLE_ATT_KEY
import com.obvilio.vonatdroid.sys.VEHICLE_DISTRIBUTION_INTERVAL_SECONDS
import com.obvilio.vonatdroid.sys.VONATINFO_URL
import com.obvilio.vonatdroid.ui.map.json.VehicleData
import com.obvilio.vonatdroid.ui.map.json.vp_JSONNamingStrategy
import com.obvilio.vonatdroid.ui.map.json.vp_JSONRoot
import kotlinx.serialization.json.Json
import org.osmdroid.util.GeoPoint
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Collectors
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.xml.parsers.SAXParserFactory

/**
 * Runnable whose run() performs one refresh. Most merges and filter rebuilds hold the monitor of
 * the vehicles map, while location state is guarded by this instance's monitor.
 */
class VehicleLiveDataProvider(val activity: Activity) : Runnable, Observable {

    companion object {
        private const val TAG = "VehicleLiveDataProvider"
        /**
         * Relay data older than this many seconds is archived and triggers a direct EMIG query
         * instead of being trusted as current.
         */
        private const val VEHICLE_CACHE_MAX_AGE_SECONDS = 60
    }

    /**
     * Each source has a start/end pair. A query counts as completed only when its end is after its
     * start. A failed query stamps start but not end, so the age getters return null and refresh
     * retries that source on the next cycle.
     */
    private var lastEMIGUpdateStart: LocalDateTime? = null
    private var lastEMIGUpdateEnd: LocalDateTime? = null
    private var lastVonatinfoUpdateStart: LocalDateTime? = null
    private var lastVonatinfoUpdateEnd: LocalDateTime? = null

    /**
     * Live vehicles by key. EMIG engines are keyed by uic in XMLHandler, relay vehicles by
     * MappedVehicle.key, and Vonatinfo trains with no known engine sit here under "VI" plus the
     * train number until an engine with that number arrives.
     */
    private val vehicles = ConcurrentHashMap<String, MappedVehicle>()
    /**
     * Index from train number to the live vehicles carrying it. cleanupVehicles rebuilds it from
     * vehicles, and queryTrains adds single-entry lists for trains that have no indexed vehicle
     * yet.
     */
    private val vehiclesByTrainNumber = ConcurrentHashMap<String, ArrayList<MappedVehicle>>()
    /**
     * Train number to (vehicle no to vehicle). It is filled from expired live vehicles, from old
     * relay data and from the saved archive. cleanupVehicles drops entries whose anyLastUpdate is
     * more than 60 minutes old.
     */
    private val archivedVehiclesByTrainNumber =
        ConcurrentHashMap<String, ConcurrentHashMap<String, MappedVehicle>>()
    /**
     * Subset of vehicles matching filterText. It is cleared and refilled by
     * updateFilteredVehicles, so a concurrent reader can briefly see it empty or partly filled.
     */
    private var filteredVehicles = ConcurrentHashMap<String, MappedVehicle>()

    private var rnd = Random()
    override val observers = ArrayList<Observer>()

    /**
     * Location at which the last location-triggered event fired. A new event needs a fix more than
     * 200 metres away from it.
     */
    private var lastLocation: GeoPoint? = null
    private var location: GeoPoint? = null

    /**
     * EMIG session state shared by the handshake requests and the data request.
     * queryVehiclesFromEMIG resets both ids every 300 seconds.
     */
    private var sessionId: String? = null
    private var lastSessionIdUpdate: LocalDateTime? = null
    private var sqlId: String? = null
    private var lastDistributionTime: LocalDateTime? = null
    private var filterText: String? = null
    /**
     * refresh treats a source as stale once its last completed query is at least twice this many
     * seconds old. The default of 30 gives a 60-second threshold.
     */
    private var updateIntervalInSeconds = 30
    /**
     * Value sent as "u" in pollLogger bodies. It starts at 4 and advances by 2 per call, giving 4,
     * 6, 8 and so on, while startLogger sends a fixed 2.
     */
    private val logCounter = AtomicLong(4)

    /**
     * User-Agent pool. One entry is picked per EMIG cycle and one per Vonatinfo request.
     */
    private val AGENT_STRINGS = arrayOf(
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:129.0) Gecko/20100101 Firefox/129.0",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:130.0) Gecko/20100101 Firefox/130.0",
        "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)",
        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.11 (KHTML, like Gecko)",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0.0.0 Safari/537.36 Edge/129.0.0.0",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:126.0) Gecko/20100101 Firefox/125.0"
    )

    /**
     * nextInt(size) returns an index in [0, size), so each of the entries can be chosen with equal
     * chance.
     */
    private fun getRandomAgent(): String {
        val idx = rnd.nextInt(AGENT_STRINGS.size)
        return AGENT_STRINGS[idx]
    }

    /**
     * Stores a copy of the fix. An update event fires on the first fix, or when the new fix is
     * over 200 metres from the anchor, which then moves. Example: a fix 150 m from the anchor
     * sends nothing and keeps the anchor, then a fix 250 m from the same anchor fires and becomes
     * the new anchor. This event carries the sorted list, while updateFilteredVehicles sends a
     * VehicleLiveData, so observers receive both shapes.
     */
    fun setCurrentLocation(newLocation: Location) {
        try {
            synchronized(this) {
                this.location = GeoPoint(newLocation)
                if (lastLocation != null) {
                    if (lastLocation!!.distanceToAsDouble(this.location!!) > 200.0) {
                        lastLocation = this.location
                        sendUpdateEvent(getSortedVehicles())
                    }
                } else {
                    lastLocation = this.location
                    sendUpdateEvent(getSortedVehicles())
                }
            }
        } catch (e: Exception) {
            // Errors, including a failing sort or observer callback, are logged and swallowed, so
            // the location stays stored even if the event was not delivered.
            Log.e(TAG, null, e)
        }
    }

    /**
     * Hands the current sorted list straight to one observer without going through
     * sendUpdateEvent. The list is null if sorting threw.
     */
    fun requestUpdate(observer: Observer) {
        observer.update(getSortedVehicles())
    }

    /**
     * Returns a copy, so the caller's point is not changed by a later setCurrentLocation. Returns
     * null before the first fix.
     */
    private fun getCurrentLocation(): GeoPoint? {
        try {
            synchronized(this) {
                if (location != null) {
                    return GeoPoint(location!!)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    /**
     * Orders filteredVehicles by squared coordinate difference to the current location, not by
     * real distance, and longitude is not scaled by latitude. Example: a vehicle offset (0.1, 0)
     * scores 0.01 and one offset (0, 0.2) scores 0.04, so the first comes first. With no location
     * the list keeps map order. On any error it returns null.
     */
    private fun getSortedVehicles(): List<MappedVehicle>? {
        try {
            val result = ArrayList<MappedVehicle>(filteredVehicles.values)
            val curLocation = getCurrentLocation()
            if (curLocation != null) {
                // Distances are computed once per vehicle so the sort does not recompute the sum
                // for every comparison.
                val distances = HashMap<MappedVehicle, Double>()
                for (vehicle in filteredVehicles.values) {
                    distances[vehicle] =
                        ((vehicle.longitude - curLocation.longitude) * (vehicle.longitude - curLocation.longitude) +
                                (vehicle.latitude - curLocation.latitude) * (vehicle.latitude - curLocation.latitude))
                }
                return result.sortedBy { distances[it] }
            }
            return result
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    /**
     * Plain setter. The new interval takes effect in the thresholds of the next refresh.
     */
    fun setUpdateIntervalInSeconds(intervalInSeconds: Int) {
        try {
            this.updateIntervalInSeconds = intervalInSeconds
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Holds the vehicles monitor so a filter change cannot interleave with a merge in
     * queryVehicles or refresh.
     */
    fun setFilterText(newFilterText: String?) {
        try {
            synchronized(vehicles) {
                this.filterText = newFilterText
                updateFilteredVehicles()
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Three modes. A null or empty filter copies all vehicles. A filter starting with "!" keeps
     * vehicles that do NOT fit the rest, so "!abc" drops matches for "abc" and a bare "!" keeps
     * everything. Any other text keeps only vehicles that fit it. Callers in this class invoke it
     * while holding the vehicles monitor.
     */
    fun updateFilteredVehicles() {
        try {
            this.filteredVehicles.clear()
            if (this.filterText == null || this.filterText!!.isEmpty()) {
                this.filteredVehicles.putAll(this.vehicles)
            } else if (this.filterText!!.startsWith("!")) {
                val baseFilterText = this.filterText!!.substring(1)
                if (baseFilterText.length > 0) {
                    for (entry in this.vehicles.entries) {
                        if (!entry.value.fitsFilter(baseFilterText)) {
                            this.filteredVehicles.put(entry.key, entry.value)
                        }
                    }
                } else {
                    this.filteredVehicles.putAll(this.vehicles)
                }
            } else {
                for (entry in this.vehicles.entries) {
                    if (entry.value.fitsFilter(this.filterText!!)) {
                        this.filteredVehicles.put(entry.key, entry.value)
                    }
                }
            }
            Log.i(TAG, "new filtered vehicles:" + this.filteredVehicles.size)
            // Observers get the full unfiltered list for the map plus the distance-sorted filtered
            // list.
            sendUpdateEvent(VehicleLiveData(ArrayList(this.vehicles.values), getSortedVehicles()))
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Posts a freshly fetched EMIG pack to the relay, at most once per
     * VEHICLE_DISTRIBUTION_INTERVAL_SECONDS counted from the last 200 response. A non-200 answer
     * or an exception leaves lastDistributionTime unchanged, so the next EMIG result tries again.
     * The "~"-joined data is what queryVehiclesFromOBVILIO splits back apart.
     */
    private fun distributeVehicles(vehicles: VehicleDataPack) {
        try {
            if (lastDistributionTime == null || lastDistributionTime!!.plusSeconds(
                    VEHICLE_DISTRIBUTION_INTERVAL_SECONDS
                ).isBefore(LocalDateTime.now())
            ) {
                if (vehicles.vehicles.isNotEmpty()) {
                    val compressedString = vehicles.vehicles.values
                        .stream()
                        .map { it: MappedVehicle -> it.EMIGCompressedString }
                        .collect(Collectors.joining("~"))
                    // key: random number + last digit of its digit sum + last digit of the day of month
                    val key = Math.round(Math.random() * 1000000)
                    // Example: key 123456 has digit sum 21, whose last character is '1'. On day 17
                    // the day stamp is '7', so keyString becomes "12345617". The key itself ranges
                    // from 0 to 1000000 after rounding.
                    val checkSum =
                        key.toString().chars().map { i: Int -> i - '0'.code }.sum().toString()
                    // Last character of the day number: day 5 gives '5' and day 30 gives '0'.
                    val dayStamp = LocalDate.now().dayOfMonth.toString().last()
                    val url = URL("http://data-relay.example/vonatdroid/add_vehicles_2.php")
                    val keyString = "" + key + checkSum.last() + dayStamp
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Connection", "keep-alive")
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.setRequestProperty("Pragma", "no-cache")
                    conn.useCaches = false
                    conn.doInput = true
                    conn.doOutput = true
                    val outputStream = conn.outputStream
                    val bodyWriter = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
                    // The compressed strings are concatenated into the JSON without escaping, so
                    // they must not contain quote or backslash characters. The timestamp is epoch
                    // seconds at UTC, matching how queryVehiclesFromOBVILIO reads it back.
                    bodyWriter.write(
                        "{\"key\":\"" + keyString + "\",\"timestamp\":\"" + vehicles.timestamp.toEpochSecond(
                            ZoneOffset.UTC
                        ) + "\",\"data\":\"" + compressedString + "\"}"
                    )
                    bodyWriter.flush()
                    bodyWriter.close()
                    outputStream.close()
                    // Reading responseCode completes the request. Only 200 counts as delivered.
                    val responseCode = conn.responseCode
                    if (responseCode == 200) {
                        lastDistributionTime = LocalDateTime.now()
                        Log.i(TAG, "vehicle data successfully sent:" + responseCode)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Copies every vehicle that has both a train number and a number into the archive, replacing
     * an earlier entry with the same number. queryVehicles uses it for relay data too old to treat
     * as live.
     */
    private fun archiveVehicles(vehicles: VehicleDataPack) {
        try {
            for (entry in vehicles.vehicles.entries) {
                val trainNumber = entry.value.trainNumber
                if (trainNumber != null) {
                    val no = entry.value.no
                    if (no != null) {
                        var vehiclesByNo = archivedVehiclesByTrainNumber.get(trainNumber)
                        if (vehiclesByNo == null) {
                            vehiclesByNo = ConcurrentHashMap()
                            archivedVehiclesByTrainNumber.put(trainNumber, vehiclesByNo)
                        }
                        vehiclesByNo.put(no, entry.value)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * One cycle. Both ages are read before either query runs. A source is queried if it has never
     * completed, if its age is at least twice the interval, or if it is older than the other
     * source, so the two tend to alternate. Example with interval 30: EMIG 20 s and Vonatinfo 70 s
     * means EMIG is skipped (20 < 60 and 20 < 70) and Vonatinfo is queried (70 >= 60). The filter
     * rebuild and the save run on every cycle.
     */
    private fun refresh() {
        try {
            val secondsFromLastEMIGUpdate = getSecondsFromLastEMIGUpdate()
            val secondsFromLastVonatinfoUpdate = getSecondsFromLastVonatinfoUpdate()
            if (secondsFromLastEMIGUpdate == null || secondsFromLastEMIGUpdate >= this.updateIntervalInSeconds * 2 || (secondsFromLastVonatinfoUpdate != null && secondsFromLastEMIGUpdate > secondsFromLastVonatinfoUpdate)
            ) {
                // Start is stamped before the query and end only on success. That ordering is what
                // makes a failed or unfinished query read as "no completed update" in the age
                // getters.
                lastEMIGUpdateStart = LocalDateTime.now()
                if (queryVehicles()) {
                    lastEMIGUpdateEnd = LocalDateTime.now()
                }
            }
            if (secondsFromLastVonatinfoUpdate == null || secondsFromLastVonatinfoUpdate >= this.updateIntervalInSeconds * 2 || (secondsFromLastEMIGUpdate != null && secondsFromLastVonatinfoUpdate > secondsFromLastEMIGUpdate)
            ) {
                lastVonatinfoUpdateStart = LocalDateTime.now()
                if (queryTrains()) {
                    lastVonatinfoUpdateEnd = LocalDateTime.now()
                }
            }
            synchronized(vehicles) {
                updateFilteredVehicles()
            }
            saveToPreferences()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Tries the relay first. A null, empty or over-60-second-old relay result falls back to EMIG,
     * and a successful EMIG result is redistributed and replaces the relay data. If EMIG fails,
     * the stale relay data is merged anyway. Example: a relay timestamp 90 s old gives diffSeconds
     * 90 > 60, so it is archived and EMIG is queried. Returns true only when a non-empty pack was
     * merged.
     */
    private fun queryVehicles(): Boolean {
        try {
            var data = queryVehiclesFromOBVILIO()
            var diffSeconds: Long? = null
            if (data != null) {
                diffSeconds = Duration.between(data.timestamp, LocalDateTime.now()).seconds
                if (diffSeconds > VEHICLE_CACHE_MAX_AGE_SECONDS) {
                    archiveVehicles(data)
                }
            }
            if (data == null || data.vehicles.isEmpty() || diffSeconds == null || diffSeconds > VEHICLE_CACHE_MAX_AGE_SECONDS) {
                val emigData = queryVehiclesFromEMIG()
                if (emigData != null) {
                    distributeVehicles(emigData)
                    data = emigData
                } else {
                    Log.i(TAG, "using outated data from vehicle cache")
                }
            }
            // Merge step. Known keys are updated in place under the vehicle's own monitor, unknown
            // keys insert the incoming object itself.
            synchronized(vehicles) {
                if (data != null) {
                    for (entry in data.vehicles.entries) {
                        var vehicle = vehicles[entry.key]
                        if (vehicle != null) {
                            synchronized(vehicle) { vehicle.updateFromEMIG(entry.value) }
                        } else {
                            vehicles[entry.key] =
                                entry.value
                            vehicle = entry.value

                        }
                        // Uses the incoming vehicle's train number. Any Vonatinfo placeholder for
                        // that number is folded into the engine and then removed, so a train does
                        // not appear twice.
                        val trainNumber = entry.value.trainNumber
                        if (trainNumber != null && !trainNumber.isEmpty()) {
                            val vonatInfoKey = "VI$trainNumber"
                            val vonatinfoEngine = vehicles[vonatInfoKey]
                            if (vonatinfoEngine != null) {
                                vehicle.updateFromVonatinfo(vonatinfoEngine)
                            }
                            vehicles.remove(vonatInfoKey)
                        }
                    }
                    // Runs while the vehicles monitor is still held, so the index rebuild sees the
                    // merged state.
                    cleanupVehicles()
                    return !data.vehicles.isEmpty()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return false
    }

    /**
     * Moves vehicles whose live() is false out of the live map and into the archive, provided they
     * have both a train number and a number. It prunes archive entries older than 60 minutes by
     * anyLastUpdate and rebuilds vehiclesByTrainNumber from the remaining live vehicles.
     */
    fun cleanupVehicles() {
        try {
            val outdatedVehicles: MutableList<MutableMap.MutableEntry<String, MappedVehicle>> =
                ArrayList()
            for (o in vehicles.entries) {
                if (!o.value.live()) {
                    outdatedVehicles.add(o)
                }
            }
            // Outdated entries are collected first and removed afterwards, so the entry set is not
            // modified while it is being iterated.
            val outdatedVehicleSet = outdatedVehicles.toList().toSet()
            vehicles.entries.removeAll(outdatedVehicleSet)
            Log.i(TAG, "outdated vehicles:" + outdatedVehicles.size)
            for (o in outdatedVehicles) {
                val trainNumber = o.value.trainNumber
                if (trainNumber != null) {
                    val no = o.value.no
                    if (no != null) {
                        var vehiclesByNo =
                            archivedVehiclesByTrainNumber[trainNumber]
                        if (vehiclesByNo == null) {
                            vehiclesByNo = ConcurrentHashMap()
                            archivedVehiclesByTrainNumber[trainNumber] =
                                vehiclesByNo
                        }
                        Log.i(
                            TAG,
                            "placed in the archive:" + o.value.trainNumber + "/" + o.value.displayValue
                        )
                        vehiclesByNo[no] = o.value
                    }
                }
            }
            // Pruning removes inner entries but leaves inner maps in place even when they become
            // empty.
            archivedVehiclesByTrainNumber.forEach { (_, v: ConcurrentHashMap<String, MappedVehicle>) ->
                val entries = v.entries
                entries.removeIf { it: MutableMap.MutableEntry<String, MappedVehicle> ->
                    it.value.anyLastUpdate.plusMinutes(60)
                        .isBefore(LocalDateTime.now())
                }
            }
            // The index is built in a local map and then copied in. Between clear and putAll,
            // getVehicle can miss a train that is actually live.
            val vehiclesByTrainNumber = HashMap<String, ArrayList<MappedVehicle>>()
            for (vehicle in vehicles.values) {
                synchronized(vehicle) {
                    val trainNumber = vehicle.trainNumber
                    if (trainNumber != null) {
                        var enginesList = vehiclesByTrainNumber[trainNumber]
                        if (enginesList == null) {
                            enginesList = ArrayList()
                            vehiclesByTrainNumber[trainNumber] = enginesList
                        }
                        enginesList.add(vehicle)
                    }
                }
            }
            this.vehiclesByTrainNumber.clear()
            this.vehiclesByTrainNumber.putAll(vehiclesByTrainNumber)
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Writes the archive plus the live vehicles as one string under VEHICLE_ATT_KEY, replacing the
     * previous value. apply() persists asynchronously. A null archive string removes the key,
     * because putString with null acts as remove.
     */
    private fun saveToPreferences() {
        try {
            val preferences =
                activity.getSharedPreferences(PREF_KEY_VEHICLES, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString(VEHICLE_ATT_KEY, getVehicleArchive())
            editor.apply()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Posts the session id and reads the text between the sqlid tags. p1 must be at least 1, so a
     * tag at position 0 is not accepted. Example: "x<sqlid> 42 </sqlid>" yields "42", where p1 + 7
     * skips the seven characters of the opening tag. Only IOException is caught here, so other
     * exceptions reach the caller's handler.
     */
    private fun querySqlId(agent: String, referer: String?): String? {
        try {
            val url = URL("$IEMIG_URL/emig7/emig.aspx")
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty(
                "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
            )
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br, zstd")
            conn.setRequestProperty("Content-Language", "hu,en-us;q=0.7,en;q=0.3")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("Pragma", "no-cache")
            conn.setRequestProperty("User-Agent", agent)
            conn.setRequestProperty("Referer", referer)
            conn.setRequestProperty("Origin", IEMIG_URL)
            conn.setRequestProperty("TE", "trailers")
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            conn.useCaches = false
            conn.doInput = true
            conn.doOutput = true
            val outputStream = conn.outputStream
            val bodyWriter = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
            val body = String.format(
                "u=public&s=%s&t=publicsandr&q=Q5&lt=SqlCreate&w=null&c=null&o=null",
                sessionId
            )
            bodyWriter.write(body)
            bodyWriter.flush()
            bodyWriter.close()
            outputStream.close()
            val responseCode = conn.responseCode
            if (responseCode == 200) {
                val data = StringUtils.getXMLStringFromConn(conn)
                if (data != null) {
                    val p1 = data.indexOf("<sqlid>")
                    val p2 = data.indexOf("</sqlid>")
                    // trim with it <= ' ' strips spaces and control characters from both ends.
                    if (p1 >= 1 && p2 > p1) return data.substring(p1 + 7, p2).trim { it <= ' ' }
                    else if (sessionId != null && sessionId!!.length > 0) {
                    }
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, null, e)
        }
        return null
    }

    /**
     * Fetches a script and extracts the digits after the first "s=" that follows
     * "publicQueryString". Example: "...publicQueryString...s=12345&..." gives "12345". The result
     * is written straight into the sessionId field as well as returned. If either marker is
     * missing, the field keeps its previous value, and an empty or null value returns null.
     */
    private fun querySessionId(agent: String?, referer: String?): String? {
        try {
            val url = URL("$IEMIG_URL/emig7/emig.aspx?v=7.1")
            val conn = url.openConnection() as HttpsURLConnection
            conn.setRequestProperty("Accept", "*/*")
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br, zstd")
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5")
            conn.setRequestProperty("Connection", "keep-alive")
            conn.setRequestProperty("DNT", "1")
            conn.setRequestProperty("Host", IEMIG_HOST)
            conn.setRequestProperty("Priority", "u=2")
            conn.setRequestProperty("Referer", referer)
            conn.setRequestProperty("Sec-Fetch-Dest", "script")
            conn.setRequestProperty("Sec-Fetch-Mode", "no-cors")
            conn.setRequestProperty("Sec-Fetch-Site", "same-origin")
            conn.setRequestProperty("User-Agent", agent)
            conn.doInput = true
            conn.useCaches = false
            val response = StringUtils.getStringFromConn(conn)
            if (response != null) {

                var pos = response.indexOf("publicQueryString")
                if (pos >= 0) {

                    pos = response.indexOf("s=", pos)
                    if (pos > 0) {

                        // the session id is the run of digits after "s="
                        sessionId = ""
                        var chr: Char
                        for (i in (pos + 2) until response.length) {
                            chr = response[i]
                            if (Character.isDigit(chr)) {
                                sessionId += chr
                            } else break
                        }
                    }
                }
            }
            if (sessionId == null || sessionId!!.length == 0) {
                return null
            }
            return sessionId
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    /**
     * Posts one JSON log record carrying the session id as both "r" and the request id header, the
     * logger key as "m", the current time in milliseconds as "t", and a fixed "u" of 2. The
     * response body is not read, and only a 200 is logged.
     */
    private fun startLogger(agent: String, referer: String?, loggerKey: String) {
        try {
            val url = URL("$IEMIG_URL/jsnlogger/emiglog.logger")
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty(
                "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
            )
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br, zstd")
            conn.setRequestProperty("Content-Language", "hu,en-us;q=0.7,en;q=0.3")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("DNT", "1")
            conn.setRequestProperty("Host", IEMIG_HOST)
            conn.setRequestProperty("JSNLog-RequestId", sessionId)
            conn.setRequestProperty("Origin", IEMIG_URL)
            conn.setRequestProperty("Referer", referer)
            conn.setRequestProperty("TE", "trailers")
            conn.setRequestProperty("User-Agent", agent)
            conn.useCaches = false
            conn.doInput = true
            conn.doOutput = true
            val outputStream = conn.outputStream
            val bodyWriter = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
            val body = String.format(
                "{\"r\":%s,\"lg\":[{\"l\":3000,\"m\":\"%s\",\"n\":\"\",\"t\":%s,\"u\":2}]}",
                sessionId, loggerKey, System.currentTimeMillis().toString()
            )
            bodyWriter.write(body)
            bodyWriter.flush()
            bodyWriter.close()
            outputStream.close()
            val responseCode = conn.responseCode
            if (responseCode == 200) {
                Log.i(TAG, "ok")
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Same record as startLogger, but "u" comes from logCounter, so each call sends the next even
     * number. Only IOException is caught here.
     */
    private fun pollLogger(agent: String, referer: String?, loggerKey: String) {
        try {
            val url = URL("$IEMIG_URL/jsnlogger/emiglog.logger")
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty(
                "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
            )
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br, zstd")
            conn.setRequestProperty("Content-Language", "hu,en-us;q=0.7,en;q=0.3")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("DNT", "1")
            conn.setRequestProperty("Host", IEMIG_HOST)
            conn.setRequestProperty("JSNLog-RequestId", sessionId)
            conn.setRequestProperty("Origin", IEMIG_URL)
            conn.setRequestProperty("Referer", referer)
            conn.setRequestProperty("TE", "trailers")
            conn.setRequestProperty("User-Agent", agent)
            conn.useCaches = false
            conn.doInput = true
            conn.doOutput = true
            val outputStream = conn.outputStream
            val bodyWriter = BufferedWriter(
                OutputStreamWriter(
                    outputStream,
                    "UTF-8"
                )
            )
            val body = String.format(
                "{\"r\":%s,\"lg\":[{\"l\":3000,\"m\":\"%s\",\"n\":\"\",\"t\":%s,\"u\":%d}]}",
                sessionId,
                loggerKey,
                System.currentTimeMillis().toString(),
                logCounter.getAndAdd(2)
            )
            bodyWriter.write(body)
            bodyWriter.flush()
            bodyWriter.close()
            outputStream.close()
            val responseCode = conn.responseCode
            if (responseCode == 200) {
                Log.i(TAG, "ok")
            }
        } catch (e: IOException) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Posts the BODY-NONE key with the session id. queryVehiclesFromEMIG only checks the result
     * for null, so the returned text is otherwise unused.
     */
    private fun queryBodyNone(agent: String?, referer: String?): String? {
        try {
            val url = URL("$IEMIG_URL/emig7/emig.aspx")
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty(
                "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
            )
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br, zstd")
            conn.setRequestProperty("Content-Language", "hu,en-us;q=0.7,en;q=0.3")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            conn.setRequestProperty("Pragma", "no-cache")
            conn.setRequestProperty("User-Agent", agent)
            conn.setRequestProperty("Referer", referer)
            conn.setRequestProperty("Origin", IEMIG_URL)
            conn.setRequestProperty("TE", "trailers")
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            conn.useCaches = false
            conn.doInput = true
            conn.doOutput = true
            val outputStream = conn.outputStream
            val bodyWriter = BufferedWriter(
                OutputStreamWriter(
                    outputStream,
                    "UTF-8"
                )
            )
            val body =
                String.format("s=%s&u=public&t=crb&key=BODY-NONE-7.1", sessionId)
            bodyWriter.write(body)
            bodyWriter.flush()
            bodyWriter.close()
            outputStream.close()
            val responseCode = conn.responseCode
            if (responseCode == 200) {
                val data = StringUtils.getXMLStringFromConn(conn)
                if (data != null) {
                    return data
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, null, e)
        }
        return null
    }

    /**
     * Posts the MAP_PUBLIC key with the session id. Like queryBodyNone, its text is only
     * null-checked by the caller.
     */
    private fun queryMapPublic(agent: String?, referer: String?): String? {
        try {
            val url = URL("$IEMIG_URL/emig7/emig.aspx")
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty(
                "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
            )
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br, zstd")
            conn.setRequestProperty("Content-Language", "hu,en-us;q=0.7,en;q=0.3")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            conn.setRequestProperty("Pragma", "no-cache")
            conn.setRequestProperty("User-Agent", agent)
            conn.setRequestProperty("Referer", referer)
            conn.setRequestProperty("Origin", IEMIG_URL)
            conn.setRequestProperty("TE", "trailers")
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            conn.useCaches = false
            conn.doInput = true
            conn.doOutput = true
            val outputStream = conn.outputStream
            val bodyWriter = BufferedWriter(
                OutputStreamWriter(
                    outputStream,
                    "UTF-8"
                )
            )
            val body = String.format("s=%s&u=public&t=crb&key=MAP_PUBLIC", sessionId)
            bodyWriter.write(body)
            bodyWriter.flush()
            bodyWriter.close()
            outputStream.close()
            val responseCode = conn.responseCode
            if (responseCode == 200) {
                val data = StringUtils.getXMLStringFromConn(conn)
                return data
            }
        } catch (e: IOException) {
            Log.e(TAG, null, e)
        }
        return null
    }

    private fun queryBadQuery(agent: String, referer: String?): String? {
        try {
            val url = URL("$IEMIG_URL/emig7/emig.aspx")
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty(
                "Accept",
                "*/*"
            )
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br, zstd")
            conn.setRequestProperty("Accept-Language", "en-US;en;q=0.5")
            conn.setRequestProperty("Connection", "keep-alive")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("DNT", "1")
            conn.setRequestProperty("Host", IEMIG_HOST)
            conn.setRequestProperty("Origin", IEMIG_URL)
            conn.setRequestProperty("Referer", referer)
            conn.setRequestProperty("Sec-Fetch-Dest", "empty")
            conn.setRequestProperty("Sec-Fetch-Mode", "cors")
            conn.setRequestProperty("Sec-Fetch-Site", "same-origin")
            conn.setRequestProperty("TE", "trailers")
            conn.setRequestProperty("User-Agent", agent)
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            conn.useCaches = false
            conn.doInput = true
            conn.doOutput = true
            val bodyWriter = BufferedWriter(
                OutputStreamWriter(
                    conn.outputStream,
                    "UTF-8"
                )
            )
            val body = String.format("u=public&s=%s&t=publicrspec&q=null&f=publicmlist", sessionId)
            bodyWriter.write(body)
            bodyWriter.flush()
            bodyWriter.close()
            conn.outputStream.close()
            val responseCode = conn.responseCode
            if (responseCode == 200) {
                val data = StringUtils.getXMLStringFromConn(conn)
                if (data != null) {
                    return data
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }


    /**
     * Loads the referer page and cuts the text after the "JL().info(" marker up to the next double
     * quote. The offset of 11 covers the 10-character marker plus the opening quote, so
     * JL().info("abc") yields "abc". If the marker or the closing quote is missing, the whole page
     * text is returned and accepted as the key.
     */
    private fun queryLoggerKey(agent: String?, referer: String?): String? {
        try {
            val url = URL(referer)
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty(
                "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8"
            )
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br, zstd")
            conn.setRequestProperty("Accept-Language", "en-US;en;q=0.5")
            conn.setRequestProperty("Connection", "keep-alive")
            conn.setRequestProperty("DNT", "1")
            conn.setRequestProperty("Host", IEMIG_HOST)
            conn.setRequestProperty("Referer", IEMIG_URL)
            conn.setRequestProperty("Sec-Fetch-Dest", "frame")
            conn.setRequestProperty("Sec-Fetch-Mode", "navigate")
            conn.setRequestProperty("Sec-Fetch-Site", "same-origin")
            conn.setRequestProperty("TE", "trailers")
            conn.setRequestProperty("User-Agent", agent)
            val responseCode = conn.responseCode
            if (responseCode == 200) {
                var data = StringUtils.getXMLStringFromConn(conn)
                if (data != null) {
                    val p1 = data.indexOf("JL().info(")
                    if (p1 >= 0) {
                        val p2 = data.indexOf("\"", p1 + 11)
                        if (p2 > p1) {
                            data = data.substring(p1 + 11, p2)
                        }
                    }
                    return data
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    /**
     * Asks the relay for its cached pack. The body must be longer than 5 characters and decode as
     * VehicleData, and its data field is split on "~". Each piece becomes a vehicle via
     * fromEMIGCompressedString with one shared timestamp, and unparsable pieces are skipped, so
     * the pack can come back with an empty map. Blank data or any error yields null.
     */
    private fun queryVehiclesFromOBVILIO(): VehicleDataPack? {
        try {
            // key: random number + last digit of its digit sum + last digit of the day of month
            val key = Math.round(Math.random() * 1000000)
            val checkSum = key.toString().chars().map { i: Int -> i - '0'.code }.sum().toString()
            val dayStamp = LocalDate.now().dayOfMonth.toString().last()
            val url = URL("http://data-relay.example/vonatdroid/get_vehicles_2.php?key=" + key + checkSum.last() + dayStamp)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Pragma", "no-cache")
            conn.setRequestProperty("User-Agent", "vonatdroid")
            conn.setRequestProperty(
                "Referer", METRONOM_URL
            )
            conn.useCaches = false
            conn.doInput = true
            val responseCode = conn.responseCode
            if (responseCode == 200) {
                var jsonString: String? = null
                val inputStream = conn.inputStream
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                    jsonString = reader.readText()
                }
                if (jsonString != null && jsonString!!.length > 5) {
                    val vehicleData = Json.decodeFromString(
                        VehicleData.serializer(),
                        jsonString!!
                    )
                    if (vehicleData.data != null && !vehicleData.data!!.isBlank()) {
                        val vehicles = vehicleData.data!!.split("~").toTypedArray()
                        // Epoch seconds are read at UTC offset 0, the inverse of
                        // toEpochSecond(ZoneOffset.UTC) in distributeVehicles.
                        val timestamp = LocalDateTime.ofEpochSecond(vehicleData.timestamp, 0, ZoneOffset.UTC)
                        val vehicleMap = HashMap<String, MappedVehicle>()
                        for (vehicle in vehicles) {
                            val mappedVehicle: MappedVehicle? =
                                MappedVehicle.fromEMIGCompressedString(vehicle, timestamp)
                            if (mappedVehicle != null) {
                                vehicleMap[mappedVehicle.key] = mappedVehicle
                            }
                        }
                        return VehicleDataPack(timestamp, vehicleMap)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }


    /**
     * Runs the EMIG exchange. It builds a referer carrying the current milliseconds and picks one
     * agent for the whole cycle. When either id is missing, it runs the handshake in order: logger
     * key, session id, BODY-NONE, logger start, MAP_PUBLIC, sql id. Only a missing logger key or
     * sql id aborts. It then posts the data query and parses the XML into vehicles keyed by uic.
     */
    private fun queryVehiclesFromEMIG(): VehicleDataPack? {
        try {
            val referer = "$IEMIG_URL/7.0/index71.html?ModuleType=none&ModuleCode=none&ModuleKey=none&r=" +
                        System.currentTimeMillis()
            val agent = getRandomAgent()

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // On SDK levels below S this installs a new default socket factory for all later
                // HttpsURLConnection instances in the process, repeating the install on each call.
                HttpsTrustManager.allowAllSSL()
            }
            // the session is renewed every five minutes
            if (lastSessionIdUpdate == null
                || Duration.between(
                    lastSessionIdUpdate,
                    LocalDateTime.now()
                ).seconds >= 300
            ) {
                sessionId = null
                sqlId = null
                lastSessionIdUpdate = LocalDateTime.now()
            }
            // Entered after the five-minute reset or after an earlier sql id failure.
            // querySessionId may return null, and String.format then sends the text "null" as the
            // session id in the later requests.
            if (sessionId == null || sqlId == null) {
                val loggerKey = queryLoggerKey(agent, referer)
                if (loggerKey == null) {
                    Log.i(TAG, "L is null")
                    return null
                }
                sessionId = querySessionId(agent, referer)
                if (queryBodyNone(agent, referer) == null) {
                    Log.i(TAG, "A is null")
                }
                startLogger(agent, referer, loggerKey)
                if (queryMapPublic(agent, referer) == null) {
                    Log.i(TAG, "B is null")
                }
                sqlId = querySqlId(agent, referer)
                if (sqlId == null) {
                    return null
                }
            }
            try {
                // Vehicles are stamped with the time the request started, while the returned pack
                // is stamped after parsing.
                val timestamp = LocalDateTime.now()
                val url = URL("$IEMIG_URL/emig7/emig.aspx")
                val conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Accept", "*/*")
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br, zstd")
                conn.setRequestProperty("Accept-Language", "en-US;en;q=0.5")
                conn.setRequestProperty("Connection", "keep-alive")
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.setRequestProperty("DNT", "1")
                conn.setRequestProperty("Host", IEMIG_HOST)
                conn.setRequestProperty("Origin", IEMIG_URL)
                conn.setRequestProperty("Referer", referer)
                conn.setRequestProperty("Sec-Fetch-Dest", "empty")
                conn.setRequestProperty("Sec-Fetch-Mode", "cors")
                conn.setRequestProperty("Sec-Fetch-Site", "same-origin")
                conn.setRequestProperty("TE", "trailers")
                conn.setRequestProperty("User-Agent", agent)
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
                conn.useCaches = false
                conn.doInput = true
                conn.doOutput = true
                val outputStream = conn.outputStream
                val bodyWriter = BufferedWriter(
                    OutputStreamWriter(
                        outputStream,
                        "UTF-8"
                    )
                )
                val body =
                    String.format("u=public&s=%s&t=publicrspec&q=%s&f=publicmlist", sessionId, sqlId)
                bodyWriter.write(body)
                bodyWriter.flush()
                bodyWriter.close()
                conn.outputStream.close()
                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val data = StringUtils.getXMLStringFromConn(conn)
                    if (data != null) {
                        val vehicleMap = HashMap<String, MappedVehicle>()
                        // An empty body skips parsing but still returns a non-null pack with no
                        // vehicles. queryVehicles then merges nothing and returns false.
                        if (data.length > 0) {
                            val spf = SAXParserFactory.newInstance()
                            spf.isNamespaceAware = true
                            val sp = spf.newSAXParser()
                            val xr = sp.xmlReader
                            // Turning off external general and parameter entities stops the parser
                            // from resolving entity references to outside resources during
                            // parsing.
                            xr.setFeature("http://xml.org/sax/features/external-general-entities", false)
                            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                            xr.contentHandler = XMLHandler(vehicleMap, timestamp)
                            val source = InputSource(StringReader(data))
                            xr.parse(source)
                        }
                        // The follow-up log record is sent only when at least one vehicle was
                        // parsed.
                        if (vehicleMap.isNotEmpty()) {
                            pollLogger(agent, referer, "Adatok feldolgozása")
                        }
                        return VehicleDataPack(LocalDateTime.now(), vehicleMap)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, null, e)
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    /**
     * X509TrustManager that forwards every check to the platform default manager. The factory is
     * initialised with a null KeyStore, which selects the system default trust store. Checks throw
     * exactly as the default manager does.
     */
    class HttpsTrustManager : X509TrustManager {
        private val defaultTrustManager: X509TrustManager = run {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        override fun checkClientTrusted(
            chain: Array<X509Certificate>?,
            authType: String?
        ) {
            defaultTrustManager.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(
            chain: Array<X509Certificate>?,
            authType: String?
        ) {
            defaultTrustManager.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return defaultTrustManager.acceptedIssuers
        }

        /**
         * Boolean form of the client check. Nulls in the array are dropped, the auth type is taken
         * from the first certificate's key algorithm (for example "RSA"), and any exception
         * becomes false.
         */
        fun isClientTrusted(cert: Array<X509Certificate?>?): Boolean {
            return try {
                val chain = cert?.filterNotNull()?.toTypedArray()
                defaultTrustManager.checkClientTrusted(chain, chain?.firstOrNull()?.publicKey?.algorithm)
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Boolean form of the server check with the same null filtering, auth type derivation and
         * exception-to-false mapping as isClientTrusted.
         */
        fun isServerTrusted(cert: Array<X509Certificate?>?): Boolean {
            return try {
                val chain = cert?.filterNotNull()?.toTypedArray()
                defaultTrustManager.checkServerTrusted(chain, chain?.firstOrNull()?.publicKey?.algorithm)
                true
            } catch (e: Exception) {
                false
            }
        }

        companion object {
            /**
             * Created once and shared by every later context built in allowAllSSL.
             */
            private var trustManagers: Array<TrustManager>? = null

            /**
             * Builds a fresh TLS context around the shared delegating manager and makes its socket
             * factory the process-wide default for HttpsURLConnection. The two checked exceptions
             * are only printed, and the factory is then taken from whatever context exists.
             */
            fun allowAllSSL() {
                var context: SSLContext? = null
                if (trustManagers == null) {
                    trustManagers = arrayOf<TrustManager>(HttpsTrustManager())
                }
                try {
                    context = SSLContext.getInstance("TLS")
                    context.init(null, trustManagers, SecureRandom())
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                } catch (e: KeyManagementException) {
                    e.printStackTrace()
                }
                HttpsURLConnection.setDefaultSSLSocketFactory(context?.socketFactory)
            }
        }
    }

    /**
     * SAX handler that turns each element with local name "Mozdony" into a vehicle. Attributes are
     * matched by their lowercased qualified name. Vehicles go into the shared map keyed by uic,
     * elements without uic are dropped, and a later element with the same uic overwrites an
     * earlier one.
     */
    private class XMLHandler(
        var engines: HashMap<String, MappedVehicle>,
        val timestamp: LocalDateTime
    ) : DefaultHandler() {
        override fun startElement(
            uri: String?,
            localName: String,
            qName: String?,
            attributes: Attributes
        ) {
            // A malformed lat or lng throws NumberFormatException, which drops only that element.
            // The parse continues with the next element.
            try {
                if (localName == "Mozdony") {
                    val attrsLength = attributes.length
                    var engineId: String? = null
                    var lat = 0
                    var lng = 0
                    var uic: String? = null
                    var speed = 0
                    var heading = -1
                    var trainNumber: String? = null
                    var type: String? = null
                    for (index in 0..<attrsLength) {
                        when (val qName = attributes.getQName(index).lowercase(Locale.ROOT)) {
                            "title" -> {}
                            "id" -> engineId = attributes.getValue("id")
                            "lat" -> lat = attributes.getValue(index).toInt()
                            "lng" -> lng = attributes.getValue(index).toInt()
                            "uic" -> uic = attributes.getValue(index)
                            "icon" -> {
                                // icon names like "...-<number>" carry the icon number
                                val iconVal = attributes.getValue(index)
                                // Icons containing "v_a" leave speed 0 and heading -1. Otherwise
                                // the text after the last dash becomes the heading and speed is
                                // set to a fixed 10, not a measured value. Example: "x-90" gives
                                // heading 90 and speed 10, and "x-a" gives speed 0 and heading -1.
                                // A dash at index 0 or 1 is ignored.
                                if (!iconVal.contains("v_a")) {
                                    val dashPos = iconVal.lastIndexOf("-")
                                    if (dashPos > 1) {
                                        try {
                                            heading = iconVal.substring(dashPos + 1).toInt()
                                            speed = 10
                                        } catch (e: NumberFormatException) {
                                            speed = 0
                                        }
                                    }
                                } else speed = 0
                            }

                            "vonatszam" -> trainNumber = attributes.getValue(index).trim()
                            "tipus" -> type = attributes.getValue(index).trim()
                            else -> Log.i(
                                TAG,
                                "unknown data: " + qName + "/" + attributes.getValue(
                                    index
                                )
                            )
                        }
                    }
                    if (uic != null) {
                        engines[uic] = MappedVehicle.fromEMIG(engineId, uic, trainNumber, lat, lng, heading, speed, type, timestamp)
                    }
                }
            } catch (e: NumberFormatException) {
                Log.e(TAG, null, e)
            }
        }
    }


    /**
     * Returns the archived vehicle with the latest anyLastUpdate for the train number. A blank
     * number, an unknown number or an empty inner map returns null.
     */
    fun getVehicleFromArchive(trainNumber: String): MappedVehicle? {
        try {
            if (trainNumber.isBlank()) {
                return null
            }
            val vehiclesForTrainNumber = archivedVehiclesByTrainNumber[trainNumber]
            if (vehiclesForTrainNumber != null) {
                return vehiclesForTrainNumber.entries.maxWithOrNull(compareBy {
                    it.value.anyLastUpdate
                })?.value
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    /**
     * Returns the first live vehicle indexed for the train number. If there is none and
     * canUseArchive is set, it returns the newest archived one by anyLastUpdate. A blank number
     * returns null without any lookup.
     */
    fun getVehicle(trainNumber: String, canUseArchive: Boolean): MappedVehicle? {
        try {
            if (trainNumber.isBlank()) {
                return null
            }
            val vehiclesForTrainNumber = vehiclesByTrainNumber[trainNumber]
            if (vehiclesForTrainNumber != null) {
                synchronized(vehiclesForTrainNumber) {
                    if (vehiclesForTrainNumber.isNotEmpty()) {
                        return vehiclesForTrainNumber[0]
                    }
                }
            }
            if (canUseArchive) {
                val vehiclesForTrainNumber = archivedVehiclesByTrainNumber[trainNumber]
                if (vehiclesForTrainNumber != null) {
                    return vehiclesForTrainNumber.entries.maxWithOrNull(compareBy {
                        it.value.anyLastUpdate
                    })?.value
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    /**
     * Posts a fixed JSON request for train data. Because Accept-Encoding is set by hand,
     * HttpURLConnection does not decompress transparently, so gzip is detected from either the
     * content type or the content encoding. Only the first line of the response is read. Timeouts
     * are logged at info level, and parse errors or OutOfMemoryError yield null.
     */
    private fun queryVonatInfo(): vp_JSONRoot? {
        var reader: BufferedReader? = null
        try {
            val url = URL("$VONATINFO_URL/map.aspx/getData")
            val conn = url.openConnection() as HttpURLConnection
            Log.i(TAG, "queryVonatInfo HttpsURLConnection")
            conn.requestMethod = "POST"
            conn.setRequestProperty(
                "Accept",
                "application/json, text/javascript, */*; q=0.01"
            )
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate")
            conn.setRequestProperty("Content-Language", "en-US,en;q=0.5")
            conn.setRequestProperty("Connection", "keep-alive")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("DNT", "1")
            conn.setRequestProperty("Host", "vonatinfo.mav-start.hu")
            conn.setRequestProperty("Origin", VONATINFO_URL)
            conn.setRequestProperty("Pragma", "no-cache")
            conn.setRequestProperty(
                "Referer",
                VONATINFO_URL
            )
            conn.setRequestProperty("User-Agent", getRandomAgent())
            conn.setRequestProperty("Referer", VONATINFO_URL)
            conn.useCaches = false
            conn.doInput = true
            conn.doOutput = true
            val outputStream = conn.outputStream
            val bodyWriter = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
            val body = "{\"a\":\"TRAINS\",\"jo\":{\"pre\":true,\"history\":false,\"id\":false}}"
            bodyWriter.write(body)
            bodyWriter.flush()
            bodyWriter.close()
            outputStream.close()
            val responseCode = conn.responseCode
            if (responseCode == 200) {
                val inputStream = conn.inputStream
                val contentEncoding = conn.contentEncoding
                val contentType = conn.contentType
                if (contentType.contains("gzip") ||
                    (contentEncoding != null && contentEncoding.contains("gzip"))
                ) {
                    reader = BufferedReader(
                        InputStreamReader(GZIPInputStream(inputStream)),
                        8192
                    )
                } else {
                    reader = BufferedReader(InputStreamReader(inputStream), 8192)
                }
                val gson = GsonBuilder()
                    .setFieldNamingStrategy(vp_JSONNamingStrategy())
                    .create()
                // A response spread over several lines is truncated to its first line before
                // parsing.
                val data: String? = reader.readLine()
                reader.close()
                if (data != null && data.isNotEmpty()) {
                    // Every "@" is removed from the whole text, values included, before Gson maps
                    // fields through vp_JSONNamingStrategy.
                    val jsonRoot = gson.fromJson<vp_JSONRoot>(
                        data.replace("@", ""),
                        vp_JSONRoot::class.java
                    )
                    return jsonRoot
                }
            }
        } catch (e: InterruptedIOException) {
            Log.i(TAG, null, e)
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "out of memory in vonatinfo query", e)
        } catch (e: JsonSyntaxException) {
            Log.e(
                TAG,
                "error in vonatinfo query, probably the data structure has changed",
                e
            )
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }


    /**
     * Whole seconds since the last completed EMIG query. Example: start 10:00:00, end 10:00:03 and
     * now 10:00:33 give 30. Once a new start at 10:00:40 is stamped, end is no longer after start,
     * so null is returned until that query succeeds.
     */
    fun getSecondsFromLastEMIGUpdate(): Long? {
        try {
            synchronized(vehicles) {
                if (lastEMIGUpdateStart != null && lastEMIGUpdateEnd != null && lastEMIGUpdateEnd!!.isAfter(
                        lastEMIGUpdateStart
                    )
                ) {
                    return Duration.between(lastEMIGUpdateEnd, LocalDateTime.now()).seconds
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }


    /**
     * Same rule as getSecondsFromLastEMIGUpdate, applied to the Vonatinfo timestamps.
     */
    fun getSecondsFromLastVonatinfoUpdate(): Long? {
        try {
            synchronized(vehicles) {
                if (lastVonatinfoUpdateStart != null && lastVonatinfoUpdateEnd != null && lastVonatinfoUpdateEnd!!.isAfter(
                        lastVonatinfoUpdateStart
                    )
                ) {
                    return Duration.between(lastVonatinfoUpdateEnd, LocalDateTime.now()).seconds
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }


    /**
     * Turns each Vonatinfo train into a placeholder keyed "VI" plus the normalised number. It
     * returns true whenever the nested result structure is present, even with zero trains. An
     * exception on one train, such as a missing coordinate, ends the loop, and trains already
     * handled stay merged.
     */
    private fun queryTrains(): Boolean {
        try {
            Log.i(TAG, "queryTrains started")
            val timestamp = LocalDateTime.now()
            val vonatInfo = queryVonatInfo()
            Log.i(TAG, "queryTrains got data")
            if (vonatInfo != null && vonatInfo.d != null && vonatInfo.d!!.result != null && vonatInfo.d!!.result!!.trains != null && vonatInfo.d!!.result!!.trains!!.train != null) {
                Log.i(TAG, "queryTrains data valid")
                for (jsonTrain in vonatInfo.d!!.result!!.trains!!.train!!.filterNotNull()) {
                    if (jsonTrain.trainNumber != null) {
                        // strip the two-digit "55", "43" or "36" prefix
                        var trainNumberSource = jsonTrain.trainNumber!!
                        // Four-character or longer numbers with one of the three prefixes lose the
                        // first two characters, so "5512345" becomes "12345". Any other number is
                        // kept unchanged and logged, for example "123".
                        if (trainNumberSource.length >= 4 && trainNumberSource.startsWith("55")) {
                            trainNumberSource = trainNumberSource.substring(2)
                        } else if (trainNumberSource.length < 4 || !trainNumberSource.startsWith("43")) {
                            if (trainNumberSource.length >= 4 && trainNumberSource.startsWith("36")) {
                                trainNumberSource = trainNumberSource.substring(2)
                            } else {
                                Log.i(TAG, "suspicious train number:"+trainNumberSource)
                            }
                        } else {
                            trainNumberSource = trainNumberSource.substring(2)
                        }
                        val trainNumber = trainNumberSource
                        // A delay that cannot convert throws and aborts the remaining trains.
                        val delay = if (jsonTrain.delay != null) jsonTrain.delay!!
                            .toInt() else null

                        var startStation: String? = null
                        var endStation: String? = null
                        if (jsonTrain.relation != null) {
                            // Splits on " - " first, then on a plain "-". "A - B" and "A-B" both
                            // give start A and end B, while "A" gives start A and a null end.
                            val p = jsonTrain.relation!!.indexOf(" - ")
                            if (p > 0) {
                                startStation = jsonTrain.relation!!.substring(0, p)
                                endStation = jsonTrain.relation!!.substring(p + 3)
                            } else {
                                val p2 = jsonTrain.relation!!.indexOf("-")
                                if (p2 > 0) {
                                    startStation = jsonTrain.relation!!.substring(0, p2)
                                    endStation = jsonTrain.relation!!.substring(p2 + 1)
                                } else {
                                    startStation = jsonTrain.relation
                                }
                            }

                        }
                        // A comma decimal separator is accepted: "47,5" becomes 47.5, and scaling
                        // by 1E6 gives the int 47500000 passed to fromVonatinfo.
                        val lat = jsonTrain.lat!!.trim()
                            .replace(",", ".").toDouble()
                        val lon = jsonTrain.lon!!.trim()
                            .replace(",", ".").toDouble()
                        val vonatInfoVehicleNo = "VI$trainNumber"
                        val mappedVehicle = MappedVehicle.fromVonatinfo(
                            vonatInfoVehicleNo,
                            (lat * 1E6).toInt(),
                            (lon * 1E6).toInt(),
                            trainNumber,
                            startStation,
                            endStation,
                            delay,
                            timestamp
                        )
                        // If the number is already indexed, by engines or by a placeholder from an
                        // earlier cycle, each listed vehicle is updated in place under the list's
                        // monitor and the new placeholder is discarded. Otherwise it is stored and
                        // indexed.
                        val vehiclesWithSameNumber = vehiclesByTrainNumber[trainNumber]
                        if (vehiclesWithSameNumber != null) {
                            synchronized(vehiclesWithSameNumber) {
                                for (engine in vehiclesWithSameNumber) {
                                    engine.updateFromVonatinfo(mappedVehicle)
                                }
                            }
                        } else {
                            vehicles[vonatInfoVehicleNo] = mappedVehicle
                            val enginesList = ArrayList<MappedVehicle>()
                            enginesList.add(mappedVehicle)
                            vehiclesByTrainNumber[trainNumber] = enginesList
                        }
                    }
                }
                return true
            } else {
                Log.i(TAG, "no train data received")
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return false
    }

    /**
     * Joins archive strings with "|", archived vehicles first and then live ones, skipping nulls.
     * A vehicle present in both appears twice, and loadVehicles keeps the first, that is the
     * archived copy. Archive strings must not contain "|".
     */
    fun getVehicleArchive(): String? {
        try {
            var newArchive: String = ""

            for (vehiclesForNumber in archivedVehiclesByTrainNumber.values) {
                for (vehicle in vehiclesForNumber.values) {
                    val archiveString = vehicle.getArchiveString()
                    if (archiveString != null) {
                        if (newArchive.length > 0) {
                            newArchive += "|"
                        }
                        newArchive += archiveString
                    }
                }
            }

            for (vehicle in vehicles.values) {
                val archiveString = vehicle.getArchiveString()
                if (archiveString != null) {
                    if (newArchive.length > 0) {
                        newArchive += "|"
                    }
                    newArchive += archiveString
                }
            }
            return newArchive
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    /**
     * Loads the string written by saveToPreferences. If nothing was saved, nothing changes.
     */
    fun restoreVehicles() {
        try {
            val preferences = activity.getSharedPreferences(
                PREF_KEY_VEHICLES,
                Context.MODE_PRIVATE
            )
            val archive = preferences.getString(VEHICLE_ATT_KEY, null)
            if (archive != null) {
                loadVehicles(archive)
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Restores entries into the archive only, never into the live map. Entries need both a train
     * number and a number, and putIfAbsent keeps entries already present. The logged count
     * includes only newly added entries.
     */
    fun loadVehicles(archive: String) {
        try {
            synchronized(vehicles) {
                val vehicleStrings = archive.split("|")
                var added = 0
                for (vehicleString in vehicleStrings) {
                    val vehicle = MappedVehicle.fromArchiveString(vehicleString)
                    if (vehicle != null) {
                        val trainNumber = vehicle.trainNumber
                        val vehicleNumber = vehicle.no
                        if (trainNumber != null && vehicleNumber != null) {
                            val engineMap = archivedVehiclesByTrainNumber.getOrPut(trainNumber) { ConcurrentHashMap() }
                            if (engineMap.putIfAbsent(vehicleNumber, vehicle) == null)
                                added++
                        }
                    }
                }
                Log.i(TAG, "restored vehicles for archive:" + added)
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * One refresh per call. The extra catch keeps any exception that escapes refresh from leaving
     * run().
     */
    public override fun run() {
        try {
            refresh()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

}
