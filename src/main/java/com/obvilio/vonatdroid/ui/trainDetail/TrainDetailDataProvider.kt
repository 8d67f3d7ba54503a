/*
 * Fetches the stop-by-stop schedule of one train, identified by jeId, on a worker thread and
 * passes the resulting TrainPoint list, or null, to observers through sendUpdateEvent. run picks
 * one of three routes. Ids prefixed "obvilio-" go to a fixed server with today's date. A server
 * base from Connection.getURL that contains a particular host is queried directly with a JSON
 * POST, and its raw reply is then posted to a proxy for decoding. Any other base is queried
 * through its own detail script. Every route ends in getTrainPoints, which parses pipe-separated
 * lines, and each route retries failing calls up to MAX_QUERY_RETRIES.
 */
package com.obvilio.vonatdroid.ui.trainDetail

import android.util.Log

import com.obvilio.vonatdroid.sys.Connection
import com.obvilio.vonatdroid.sys.MAX_QUERY_RETRIES
import com.obvilio.vonatdroid.sys.Observable
import com.obvilio.vonatdroid.sys.Observer
import com.obvilio.vonatdroid.sys.StringUtils
import com.obvilio.vonatdroid.timetable.TrainPoint
import com.obvilio.vonatdroid.ui.stationDetail.StationDetailDataProvider
import com.obvilio.vonatdroid.ui.trainDetail.json.Query

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream

import javax.net.ssl.HttpsURLConnection

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Suppress(
    "OPT_IN_USAGE"
)
/**
 * Observers must be registered before run is called, because run sends at most one update and
 * keeps no result afterwards.
 */
class TrainDetailDataProvider(private val trainURL: String?, private val jeId: String?) : Runnable,
    Observable {
    /**
     * Backing list required by the Observable interface; it holds the observers that
     * sendUpdateEvent reports to.
     */
    override val observers: ArrayList<Observer> = ArrayList()
    companion object {
        const val TAG = "TrainDetailDataProvider"
        // Accepts H:MM or HH:MM with optional seconds, with hours 0 to 23 and minutes and seconds
        // 0 to 59, so "7:05" and "23:59:59" match but "24:00" does not.
        val timePattern = "^(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])(:([0-5]?[0-9]))?$".toRegex()
    }

    /**
     * Builds a string of exactly stringLength characters, each drawn independently from
     * StationDetailDataProvider.charPool; a length of 0 or less gives an empty string because the
     * range is then empty.
     */
    private fun randomString(stringLength: Int): String {
        return (1..stringLength)
            .map { StationDetailDataProvider.charPool.random() }
            .joinToString("")
    }

    /**
     * Reads the whole response body as text. Lines are joined with no separator, so a body of "a"
     * and "b" on two lines returns "ab". Any failure, including interruption, is logged and gives
     * null, so callers must treat null as a failed read rather than as an empty body.
     */
    @Throws(IOException::class)
    fun getStringFromConn(conn: HttpsURLConnection): String? {
        try {
            val inputStream = conn.inputStream
            var gzipStream: GZIPInputStream? = null
            // Only a body declared gzip is read as gzip
            val reader =
                if (conn.getHeaderField("Content-Encoding") == "gzip") {
                    gzipStream = GZIPInputStream(
                        inputStream
                    )
                    BufferedReader(
                        InputStreamReader(gzipStream),
                        8192
                    )
                } else {
                    BufferedReader(
                        InputStreamReader(inputStream),
                        8192
                    )
                }

            val sb = StringBuilder()
            var line: String?
            while ((reader.readLine().also { line = it }) != null) {
                sb.append(line)
            }
            val result = sb.toString()
            reader.close()
            gzipStream?.close()
            inputStream.close()
            return result
        } catch (e: InterruptedException) {
            Log.i("StringUtils", null, e)
        } catch (e: InterruptedIOException) {
            Log.i("StringUtils", null, e)
        } catch (e: Exception) {
            Log.e("StringUtils", null, e)
        }
        return null
    }

    // Posts the raw response to the proxy, which answers in the pipe-separated point format
    @Throws(InterruptedException::class)
    private fun decodePointsViaProxy(data: String): MutableList<TrainPoint>? {
        // Thrown failures wait one second and retry until MAX_QUERY_RETRIES attempts have failed,
        // then give null. An interrupted I/O call returns null at once with no retry. An interrupt
        // during Thread.sleep escapes as InterruptedException to getTrainPointsLocally, whose
        // catch counts it as one more failed try.
        var tries = 0
        while (true) {
            try {
                val url =
                    URL("http://trainproxy.example/vonatdroid/get_train_detail_v4.php")
                val conn = url.openConnection() as HttpURLConnection
                // doOutput makes this a request with a body; the body is the unchanged response
                // text that getTrainPointsLocally received.
                conn.doOutput = true
                conn.doInput = true
                conn.useCaches = false

                val os = conn.outputStream
                val writer = BufferedWriter(
                    OutputStreamWriter(os, "UTF-8")
                )
                writer.write(data)
                writer.flush()
                writer.close()
                conn.outputStream.close()
                // The reply is read only after the body has been written and closed, since the
                // request has to be sent before its response can be read.
                return getTrainPoints(conn)
            } catch (ie: InterruptedIOException) {
                Log.i("StationDetailDataProvider", null, ie)
                return null
            } catch (e: Exception) {
                Log.e("StationDetailDataProvider", null, e)
                Thread.sleep(1000)
                tries++
                if (tries >= MAX_QUERY_RETRIES) break
            }
        }
        return null
    }

    @Throws(IOException::class)
    private fun getTrainPoints(urlConn: URLConnection): MutableList<TrainPoint> {
        val result = mutableListOf<TrainPoint>()
        urlConn.getInputStream().bufferedReader().use {
            var fields: List<String>
            var line: String?
            while (it.readLine().also { line = it } != null) {
                fields = line!!.split("|")
                // Field 0 is parsed as an integer and field 1 is kept as trimmed text. Fields 2 to
                // 7 are planned, recorded and prognosed arrival and departure, in that order, each
                // passed through StringUtils.getTime and then getTimeInMinutes. Lines with fewer
                // than eight fields are skipped silently, so a reply with none of them gives an
                // empty list, not null. For "3|X|a|b|c|d|e|f", the point gets 3 and "X". A
                // non-numeric first field throws NumberFormatException and aborts the whole parse;
                // the callers catch it and retry.
                if (fields.size >= 8) {
                    val plannedArrival = StringUtils.getTime(fields[2])
                    val plannedDeparture = StringUtils.getTime(fields[3])
                    val recordedArrival = StringUtils.getTime(fields[4])
                    val recordedDeparture = StringUtils.getTime(fields[5])
                    val prognosedArrival = StringUtils.getTime(fields[6])
                    val prognosedDeparture = StringUtils.getTime(fields[7])
                    result.add(
                        TrainPoint(
                            fields[0].trim().toInt(),
                            fields[1].trim(),
                            StringUtils.getTimeInMinutes(plannedArrival),
                            StringUtils.getTimeInMinutes(plannedDeparture),
                            StringUtils.getTimeInMinutes(recordedArrival),
                            StringUtils.getTimeInMinutes(recordedDeparture),
                            StringUtils.getTimeInMinutes(prognosedArrival),
                            StringUtils.getTimeInMinutes(prognosedDeparture)
                        )
                    )
                }
            }
        }
        return result
    }


    /**
     * Posts a JSON Query for jeId to providerURL with browser-style headers and a random session
     * id, then forwards a non-empty reply with status 200 to decodePointsViaProxy. A status other
     * than 200 or an empty body ends the loop with null and no retry. Only thrown exceptions are
     * retried, with no delay, until MAX_QUERY_RETRIES failures.
     */
    private fun getTrainPointsLocally(providerURL: String): MutableList<TrainPoint>? {
        var tries = 0
        while (true) {
            try {
                // Midnight at the start of today's date from the system clock, treated as Budapest
                // time and written out with its UTC offset.
                val baseDate = LocalDate.now()
                    .atStartOfDay()
                    .atZone(ZoneId.of("Europe/Budapest"))
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                // jeId.toString() turns a null id into the text "null" instead of failing.
                val q = Query("TrainInfo", baseDate, jeId.toString(), "0", "9999999")
                val url =
                    URL(providerURL)
                val conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0"
                );
                conn.setRequestProperty("Accept", "application/json, text/plain, */*")
                conn.setRequestProperty("Accept-Language", "hu-HU,hu;q=0.5")
                // Only gzip is asked for, as it is the only encoding getStringFromConn decodes.
                conn.setRequestProperty("Accept-Encoding", "gzip")
                conn.setRequestProperty("Content-type", "application/json; charset=utf-8")
                // The session id is rebuilt on each attempt: eight and four random characters
                // joined by "-", followed by a fixed suffix.
                conn.setRequestProperty(
                    "UserSessionId",
                    randomString(8) + "-" + randomString(4) + "-4e36-8d61-4c469441dc67"
                )

                // Request headers
                conn.setRequestProperty("Language", "hu")
                conn.setRequestProperty("Origin", "https://jegy.mav.hu")
                conn.setRequestProperty("DNT", "1")
                conn.setRequestProperty("Connection", "keep-alive")
                conn.setRequestProperty("Referer", "https://jegy.mav.hu/")
                conn.setRequestProperty("Sec-Fetch-Dest", "empty")
                conn.setRequestProperty("Sec-Fetch-Mode", "cors")
                conn.setRequestProperty("Sec-Fetch-Site", "same-site")
                conn.useCaches = false
                conn.doInput = true
                conn.doOutput = true
                val os: OutputStream = conn.outputStream
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8") )
                writer.write(Json.encodeToString(q))
                writer.flush()
                writer.close()
                conn.outputStream.close()
                if (conn.responseCode == 200) {
                    val responseData = getStringFromConn(conn)
                    if (!responseData.isNullOrEmpty()) {
                        return decodePointsViaProxy(responseData)
                    }
                }
                break
            } catch (e: Exception) {
                Log.e(TAG, null, e)
                tries++
                if (tries >= MAX_QUERY_RETRIES) break
            }
        }
        return null
    }

    /**
     * Requests the v3 detail script under baseURL with jeId as the id parameter. A non-empty list
     * is returned at once. An empty list leaves result non-null, so the loop ends and null is
     * returned without a retry. An exception resets result to null and retries at once until
     * MAX_QUERY_RETRIES failures.
     */
    private fun getTrainPointsViaProxy(baseURL: String): MutableList<TrainPoint>? {
        var urlConn: URLConnection
        var result: MutableList<TrainPoint>? = null
        var tries = 0
        do {
            try {
                val trainDetailURL = "$baseURL/get_train_detail_v3.php?id=$jeId"
                urlConn = URL(trainDetailURL).openConnection()
                urlConn.doInput = true
                urlConn.useCaches = false
                result = getTrainPoints(urlConn)
                if (result.isNotEmpty()) return result
            } catch (e: Exception) {
                Log.e(TAG, null, e)
                tries++
                result = null
            }
        } while (result == null && tries < MAX_QUERY_RETRIES)
        return null
    }

    /**
     * Follows the same retry rules as getTrainPointsViaProxy, but against a fixed server, with the
     * current year, month and day appended to the query.
     */
    private fun getTrainPointsFromServer(): MutableList<TrainPoint>? {
        var urlConn: URLConnection
        var result: MutableList<TrainPoint>? = null
        var tries = 0
        do {
            try {
                val now = LocalDateTime.now();
                // The numbers are not zero-padded: the ninth day of the third month gives
                // "m=3&d=9".
                val dateParams = "y=${now.year}&m=${now.monthValue}&d=${now.dayOfMonth}"
                val trainDetailURL = "http://trainproxy.example/vonatdroid/get_train_detail_forest_v1.php?id=$jeId&$dateParams"
                urlConn = URL(trainDetailURL).openConnection()
                urlConn.doInput = true
                urlConn.useCaches = false
                result = getTrainPoints(urlConn)
                if (result.isNotEmpty()) return result
            } catch (e: Exception) {
                Log.e(TAG, null, e)
                tries++
                result = null
            }
        } while (result == null && tries < MAX_QUERY_RETRIES)
        return null
    }

    /**
     * An exception anywhere is logged and no update is sent. The same happens when
     * Connection.getURL returns null. On every other path, sendUpdateEvent is called exactly once,
     * with the list or with null.
     */
    override fun run() {
        try {
            // Ids with the "obvilio-" prefix always go to the fixed server; every other id depends
            // on Connection.getURL().
            if (jeId != null && jeId.startsWith("obvilio-")) {
                sendUpdateEvent(getTrainPointsFromServer())
            } else {
                val serverBase = Connection.getURL()
                if (serverBase != null) {
                    val result: MutableList<TrainPoint>? =
                        if (serverBase.contains("mav.hu"))
                            getTrainPointsLocally(serverBase)
                        else
                            getTrainPointsViaProxy(serverBase)
                    // Only the size is logged; the list itself, or null, goes to observers
                    // unchanged.
                    if (result != null) {
                        Log.i("StationDetailDataProvider", "points:" + result.size)
                    } else {
                        Log.i("StationDetailDataProvider", "no trains")
                    }
                    sendUpdateEvent(result)
                } else {
                    Log.i("StationDetailDataProvider", "error getting URL")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }
}
