/*
 * Fetches current track works from a web service in two HTTP steps when run on a background
 * thread. run allows at most one attempt per 300 seconds, downloads a map page and scans it line
 * by line for a session ID between startKey and endKey. queryTrackWorks then POSTs a JSON Query
 * carrying that ID, decodes the Response and keeps only future items. Observers get either that
 * list or null, and null covers throttling, a missing session ID and any failure. lastQueryTime is
 * set before any network call, so failed attempts also start a new interval.
 */
package com.obvilio.vonatdroid.ui.trackWorks

import android.util.Log
import com.obvilio.vonatdroid.sys.METRONOM_URL
import com.obvilio.vonatdroid.sys.Observable
import com.obvilio.vonatdroid.sys.Observer
import com.obvilio.vonatdroid.ui.trackWorks.json.Query
import com.obvilio.vonatdroid.ui.trackWorks.json.Response
import com.obvilio.vonatdroid.ui.trackWorks.json.TrackWork
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.URL
import java.time.Duration
import java.time.LocalDateTime
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TrackWorksQuery  : Runnable, Observable {


    /**
     * Observers registered through Observable, which receive each result.
     */
    override val observers = ArrayList<Observer>()

    companion object {
        const val TAG = "TrackWorksQuery"
        // The session ID is the text between these two keys on a single page line.
        const val startKey = "metronomMap.setSessionId(\"https://takt-prod.kapella2.hu/metronom-server\",\""
        const val endKey =  "\");"
    }


    /**
     * Time of the last attempt; null until the first run.
     */
    private var lastQueryTime: LocalDateTime? = null

    /**
     * Returns null on a non-200 status, undecodable JSON, a success flag other than "T", or any
     * exception.
     */
    private fun queryTrackWorks(sessionId: String): MutableList<TrackWork>? {


        try {
            Log.i(TAG, "starting query of TrackWorks")

            // build the Json query body
            val timeNow = System.currentTimeMillis()
            // Passes the current epoch milliseconds for both time arguments.
            val outJson = Query(sessionId, timeNow, timeNow)
            val inString: String?

            // do the Post request
            val connection = URL("$METRONOM_URL/TrackWorkQuery").openConnection() as HttpsURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Language", "hu,en-us;q=0.7,en;q=0.3")
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8")
            connection.setRequestProperty("Pragma", "no-cache")
            connection.setRequestProperty("User-Agent", "vonatdroid")
            connection.setRequestProperty("Referer", METRONOM_URL)
            connection.useCaches = false
            connection.doInput = true
            connection.doOutput = true


            // write the Json request
            val wr = BufferedWriter(OutputStreamWriter(connection.outputStream, "UTF-8"))
            wr.write(Json.encodeToString(outJson))
            wr.flush()
            wr.close()
            // Closing the output ends the request body before the status is read.
            connection.outputStream.close()

            // check the response
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                // A failed status yields null, not an empty list.
                return null
            }

            // get the response lines and join them to one string
            inString = connection.inputStream.bufferedReader().use { it.readText() }

            // decode the JSON
            val response: Response
            try {

                // The target type comes from the declared Response type.
                response = Json.decodeFromString(inString)

            } catch (e: Exception) {
                Log.e(TAG, null, e)
                return null
            }

            // return the TrackWork list if all went well
            if (response.result?.success == "T" ) {
                // toMutableList gives a fresh list, which the fragment then sorts in place.
                return response.trackWorks.filter { it.isInFuture }.toMutableList()

            }

        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }

        return null
    }


    override fun run() {

        try {
            // at most one query per five minutes
            if (lastQueryTime != null) {
                // Example: a last attempt at 10:00:00 and now 10:04:59 gives 299 seconds, which is
                // skipped; at 10:05:00 it gives 300, and a query runs.
                val seconds = Duration.between(lastQueryTime, LocalDateTime.now()).seconds
                if (seconds < 300) {
                    // A null update lets the fragment hide its progress bar and keep its previous
                    // list.
                    sendUpdateEvent(null)
                    return
                }
            }
            // Set before fetching, so an attempt that fails also starts the five-minute wait.
            lastQueryTime = LocalDateTime.now()

            var sessionId: String? = null
            var inString: String?

            // We have to fetch the page to get the session ID
            // which is located in a <script>
            // metronomMap.setSessionId("https://takt-prod.kapella2.hu/metronom-server","<sessionId>")</script>

            // open the connection
            val connection = URL("$METRONOM_URL/map?mode=w").openConnection()
            connection.doInput = true
            connection.useCaches = false

            // get the response
            val mapReader = connection.inputStream.reader(Charsets.UTF_8).buffered()

            // find the <script>metronomMap.setSessionId(")
            // which contains our sessionId
            do {
                inString = mapReader.readLine()
                if (inString != null) {
                    // get the session id
                    val startIndex = inString.indexOf(startKey)
                    if (startIndex >= 0) {
                        // The end key is searched only after the start key, so an earlier closing
                        // sequence on the line is ignored.
                        val endIndex = inString.indexOf(endKey, startIndex + startKey.length)
                        // indexOf returns -1 when the end key is missing, which fails this check.
                        if (endIndex > startIndex) {
                            sessionId = inString.substring(startIndex + startKey.length, endIndex)
                            break
                        }
                    }

                }
            } while (inString != null)
            mapReader.close()

            // if we have the session ID, make the query
            if (sessionId != null) {
                // A null from queryTrackWorks reaches observers as a failure.
                sendUpdateEvent(queryTrackWorks(sessionId))
            } else {
                // send an event with error
                sendUpdateEvent(null)
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, null, e)
            sendUpdateEvent(null)
        }


    }
}
