/*
 * Fetches the list of trains for one station, given by the code PLC, and reports the result to
 * registered observers. run picks a source. A forest railway station is asked through
 * getTimetableFromServer. Otherwise Connection.getURL is used: when that address contains a fixed
 * host name, getTimetableLocally posts a JSON query to it and forwards the reply through
 * decodeTrainsViaProxy, and any other address goes through getTimetableViaProxy. These paths end
 * in getTrains, which turns pipe-separated reply lines into Train objects, with times in minutes
 * of the day and -1 where a time is missing. Each fetcher makes up to MAX_QUERY_RETRIES attempts
 * and returns null when interrupted or when every attempt fails, and run passes the list or null
 * to sendUpdateEvent.
 */
package com.obvilio.vonatdroid.ui.stationDetail

import android.util.Log
import com.obvilio.vonatdroid.infra.Infra
import com.obvilio.vonatdroid.sys.Connection
import com.obvilio.vonatdroid.sys.MAX_QUERY_RETRIES
import com.obvilio.vonatdroid.sys.Observable
import com.obvilio.vonatdroid.sys.Observer
import com.obvilio.vonatdroid.sys.StringUtils
import com.obvilio.vonatdroid.timetable.Train
import com.obvilio.vonatdroid.ui.stationDetail.json.Query
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.json.Json

/**
 * One instance serves one station code. Its only state is PLC and the observer list, and run is
 * meant to be executed as a Runnable, typically off the main thread, since it blocks on network
 * I/O and Thread.sleep.
 */
class StationDetailDataProvider
    (private val PLC: Int) : Observable, Runnable
{
    companion object
    {
        const val TAG = "StationDetailDataProvider"
        // Matches "P" followed by H:MM or H:MM:SS, with hours 0 to 23, minutes and seconds 0 to 59
        // and an optional leading zero, so "P7:05" matches and "P24:00" does not. The parser
        // treats a P-prefixed time as a predicted one.
        val recTimePattern: Regex = """^P(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])(:([0-5]?[0-9]))?$""".toRegex()
        // Same rule without the prefix: "23:59:59" and "7:05" match, "24:00" and "7:5x" do not.
        val timePattern: Regex = """^(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])(:([0-5]?[0-9]))?$""".toRegex()
        // Computed once when the class loads, from the device zone's offset at that moment, so a
        // later daylight-saving change is not reflected.
        val defaultZoneOffset: ZoneOffset = ZoneId.systemDefault().rules.getOffset(LocalDateTime.now())
        // 36 characters, lowercase letters and digits, used as the alphabet for randomString.
        val charPool = ('a'..'z') + ('0'..'9')
    }

    // Each character is drawn independently from charPool, so a length of 0 gives an empty string.
    private fun randomString(length: Int) = (1..length).map { charPool.random() }.joinToString("")

    // Requests today's listing by the station's public name and parses an older line format with
    // two column layouts. It returns the list, possibly empty, or null on interrupted I/O or when
    // every attempt throws. Attempts here follow one another without a pause.
    private fun getTimetableViaElviraProxy(): MutableList<Train>?
    {
        var retries = 0
        do
        {
            try
            {
                // The public name for PLC is URL-encoded as UTF-8 into the n parameter.
                val n = Infra.getPublicName(PLC)
                val currentDateTime = LocalDateTime.now()
                val year = currentDateTime.year
                val month = currentDateTime.monthValue
                val day = currentDateTime.dayOfMonth
                // Date parts come from the device clock without zero padding, so month 3 and day 7
                // give m=3&d=7.
                var params = "&y=$year&m=$month&d=$day"
                params += "&buses=0&trains=1"
                params += "&device_id=0"
                var conn = URL("http://proxy.example/vonatdroid/get_station_detail_v5.php?n=" + URLEncoder.encode(n, "UTF-8") + params).openConnection()
                conn.doInput = true
                conn.useCaches=false
                // Only a 7-second read timeout is set. A read timeout raises
                // SocketTimeoutException, which is an InterruptedIOException and so ends the
                // method without a retry.
                conn.readTimeout = 7000
                val stream = BufferedReader(InputStreamReader(conn.getInputStream(), "UTF-8"), 8192)
                val trains = mutableListOf<Train>()
                stream.use { reader ->
                    for (line in reader.lineSequence())
                    {
                        // Trailing empty fields are dropped, so "a|b||" yields two fields, and
                        // this shortens the size checks below.
                        val part = line.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // A header row starting with "info" (ignoring case and surrounding blanks)
                        // and having at least three fields is skipped.
                        if (part.size >= 3 && part[0].lowercase().trim() == "info") continue
                        // Fewer than five fields cannot fill even the short layout, which reads up
                        // to index 4 before the optional columns.
                        if (part.size < 5) continue
                        // column layout depends on the number of fields
                        var order: Int
                        var bidx: Int
                        var midx: Int
                        var cunitidx: Int
                        var cidx: Int
                        var ridx: Int
                        var fidx: Int
                        // Rows with more than seven fields carry actual or predicted departure and
                        // arrival times at indices 2 and 3, and the schedule moves to 4 and 5.
                        // Shorter rows use the short layout, where the -1 indices switch the
                        // actual-time parsing off.
                        if (part.size > 7) {
                            order = 4
                            bidx = 5
                            midx = 6
                            cunitidx = 7
                            cidx = 8
                            ridx = 2
                            fidx = 3
                        }
                        else
                        {
                            order = 2
                            bidx = 3
                            midx = 4
                            cunitidx = 5
                            cidx = 6
                            ridx = -1
                            fidx = -1
                        }
                        // departure time, plain or P-prefixed
                        var predictedDeparture: Int
                        var realDeparture: Int
                        // For example, "P7:05" gives predictedDeparture 7*60+5 = 425 and
                        // realDeparture -1, while "7:05" gives realDeparture 425. Seconds, when
                        // present, are ignored.
                        if (ridx >= 0 && recTimePattern.matches(part[ridx]))
                        {
                            val parts = part[ridx].trim().split(":")
                            predictedDeparture = parts[0].substring(1).trim().toInt() * 60 + parts[1].trim().toInt()
                            realDeparture = -1
                        } else if (ridx >= 0 && timePattern.matches(part[ridx])) {
                            val parts = part[ridx].trim().split(":")
                            realDeparture = parts[0].trim().toInt() * 60 + parts[1].trim().toInt()
                            predictedDeparture = -1
                        } else {
                            realDeparture = -1
                            predictedDeparture = -1
                        }
                        // arrival time, plain or P-prefixed
                        var predictedArrival: Int
                        var realArrival: Int
                        // In the short layout fidx is -1, so both arrival values stay -1.
                        if (fidx >= 0)
                        {
                            val time = part[fidx].trim()
                            if (recTimePattern.matches(time))
                            {
                                val parts = time.split(":")
                                predictedArrival = parts[0].substring(1).trim().toInt() * 60 + parts[1].trim().toInt()
                                realArrival = -1
                            }
                            else if (timePattern.matches(time))
                            {
                                val parts = time.split(":")
                                realArrival = parts[0].trim().toInt() * 60 + parts[1].trim().toInt()
                                predictedArrival = -1
                            }
                            else
                            {
                                realArrival = -1
                                predictedArrival = -1
                            }
                        }
                        else
                        {
                            realArrival = -1
                            predictedArrival = -1
                        }
                        // The first field is passed on as the departure date text, only trimmed.
                        val departureDate = part[0].trim()
                        val scheduledDeparture: Int
                        // "14:30" in the order column gives 14*60+30 = 870, and any text not
                        // matching timePattern gives -1.
                        if (timePattern.matches(part[order].trim()))
                        {
                            val parts = part[order].trim().split(":")
                            scheduledDeparture = parts[0].trim().toInt() * 60 + parts[1].trim().toInt()
                        }
                        else scheduledDeparture = -1

                        val scheduledArrival: Int
                        if (timePattern.matches(part[bidx].trim()))
                        {
                            val parts = part[bidx].trim().split(":")
                            scheduledArrival = parts[0].trim().toInt() * 60 + parts[1].trim().toInt()
                        }
                        else scheduledArrival = -1
                        // leading digits, '-' and '/' form the number, the text from the first letter on is the name
                        var number = ""
                        var text = ""
                        // Non-digit, non-letter characters such as spaces are skipped without
                        // ending the number. So "12 34 IC X" yields number "1234" and text "IC X".
                        if (part[midx].trim().isNotEmpty())
                        {
                            val trainID = part[midx].trim()
                            for (i in 0 until trainID.length)
                            {
                                val c = trainID[i]
                                if (!c.isDigit() && c != '-' && c != '/')
                                {
                                    if (c.isLetter())
                                    {
                                        text = trainID.substring(i, trainID.length)
                                        text = text.trim()
                                        // Tabs and newlines inside the name are removed, not just
                                        // at its ends.
                                        text = text.replace("\t", "")
                                        text = text.replace("\n", "")
                                        break
                                    }
                                    continue
                                }
                                number += c
                            }
                        }
                        // Field 1 holds a detail address, optionally followed by "@" and a session
                        // file name. A missing "@" or one at index 0 means the whole field is the
                        // address.
                        val sessionSeparator = part[1].indexOf("@")
                        // "&amp;" is first turned into "&", then every "&" becomes "wqx", so the
                        // embedded address adds no parameters to the outer request. sessionfile is
                        // appended after that replacement and keeps a real "&". For example,
                        // "a?x=1&y=2@f1" becomes url=a?x=1wqxy=2&sessionfile=f1.
                        val detailsURL =
                            if (sessionSeparator <= 0) ("http://proxy.example/vonatdroid/get_train_detail.php?url=" + part[1]).replace("&amp;", "&").replace("&", "wqx")
                            else
                            {
                                var committedURL = part[1].substring(0, sessionSeparator)
                                committedURL = "http://proxy.example/vonatdroid/get_train_detail.php?url=$committedURL".replace("&amp;", "&").replace("&", "wqx")
                                val detailsFile = part[1].substring(sessionSeparator + 1)
                                committedURL += "&sessionfile=$detailsFile"
                                committedURL
                            }
                        // The composition field is optional. Non-breaking spaces become plain
                        // spaces before trimming, and a missing or blank field gives "".
                        val trainCompositionURL: String =
                            if (part.size > cidx && !part[cidx].isBlank()) part[cidx].replace("\u00A0", " ").trim() else ""
                        // Rows with a blank or missing unit field are dropped entirely.
                        if (part.size <= cunitidx || part[cunitidx].isBlank()) continue
                        // The unit field is read as start time, unit text, "--", unit text, end
                        // time. For example, "10:15 A -- B 12:40" gives t = 615, tempunit "A",
                        // endunit "B" and t2 = 760.
                        val format = part[cunitidx].replace("\u00A0", " ").trim()
                        var t = -1
                        var t2 = -1
                        var tempunit = ""
                        var endunit = ""
                        val delaySeparator = format.indexOf("--")
                        // A "--" at index 0 leaves no room for a leading time, so the start part
                        // is parsed only when something precedes it.
                        if (delaySeparator > 0)
                        {
                            var delayLength = 0
                            // The scan stops at the first character that is not a digit or colon,
                            // and it can never pass the separator, since "-" is neither. Here it
                            // stops at index 5 for the example above.
                            while (delaySeparator >= delayLength && (format[delayLength].isDigit() || format[delayLength] == ':')) delayLength++
                            val temp = format.substring(0, delayLength).trim()
                            if (timePattern.matches(temp)) {
                                val parts = temp.split(":"); t =
                                    parts[0].trim().toInt() * 60 + parts[1].trim().toInt()
                            }
                            // The end index is delaySeparator - 1, so the character just before
                            // "--" is left out. In the example that is the space, and substring(5,
                            // 7) gives " A".
                            if (delayLength < delaySeparator) tempunit = format.substring(delayLength, delaySeparator - 1).trim()
                        }
                        // Needs at least one character after "--". Without any "--", t and t2 stay
                        // -1 and both units stay empty.
                        if (delaySeparator >= 0 && delaySeparator < format.length - 2)
                        {
                            var delayEndingIndex = format.length - 1
                            // Walks back from the end over digits and colons, stopping at index 12
                            // in the example, so the trailing time is "12:40".
                            while (delayEndingIndex >= delaySeparator && (format[delayEndingIndex].isDigit() || format[delayEndingIndex] == ':')) delayEndingIndex--
                            val temp = format.substring(delayEndingIndex + 1, format.length).trim()
                            if (timePattern.matches(temp))
                            {
                                val parts = temp.split(":")
                                t2 =
                                    parts[0].trim().toInt() * 60 + parts[1].trim().toInt()
                            }
                            if (delayEndingIndex >= delaySeparator + 2) endunit = format.substring(delaySeparator + 2, delayEndingIndex).trim()
                        }

                        // Fields this format does not supply are passed as empty strings, -1 or
                        // null.
                        val train = Train("", detailsURL, number.trim(), "", "", text.trim(), -1, -1,
                            tempunit.trim(), endunit.trim(), t, t2, scheduledDeparture, scheduledArrival,
                            realDeparture, realArrival, predictedDeparture, predictedArrival,
                            departureDate, trainCompositionURL, "", "", null, null)
                        trains.add(train)
                    }
                }
                stream.close()
                // A reply with no usable lines still returns an empty list and is not retried.
                return trains
            }
            catch(e: InterruptedIOException)
            {
                Log.i(TAG, null, e);
                return null;
            }
            catch(e: Exception)
            {
                Log.e(TAG, null, e);
            }
            // The count is incremented before the comparison, so the loop makes at most
            // MAX_QUERY_RETRIES attempts.
            if(++retries >= MAX_QUERY_RETRIES) break
        }while(true)
        return null
    }

    // Posts data, the raw reply that getTimetableLocally received, as the request body and parses
    // the answer with getTrains. It returns null on non-timeout interrupted I/O or once all
    // attempts fail.
    @Suppress("UNUSED_CHANGED_VALUE")
    private fun decodeTrainsViaProxy(data: String): MutableList<Train>?
    {
        var connection: HttpURLConnection
        var writer: BufferedWriter
        // The count is raised at the start of each attempt, so attempts that throw also count
        // toward MAX_QUERY_RETRIES.
        var retry = 0;
        do
        // The do body is this single try expression without braces, and the while below closes it.
        try
        {
            retry++;
            // No connect or read timeout is set on this request, unlike the others.
            connection = URL("http://proxy.example/vonatdroid/get_station_detail_v8.php").openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            writer = BufferedWriter(OutputStreamWriter(connection.outputStream, "UTF-8"))
            writer.write(data)
            writer.flush()
            writer.close()
            // The body is fully written before getTrains opens the response stream.
            connection.outputStream.close()
            return getTrains(connection);
        }
        catch (e: SocketTimeoutException)
        {
            Log.e(TAG, null, e)
            Thread.sleep(1000)
        }
        catch (e: InterruptedIOException)
        {
            Log.i(TAG, null, e)
            return null
        }
        catch (e: Exception)
        {
            Log.e(TAG, null, e)
            Thread.sleep(1000)
        }
        while (retry < MAX_QUERY_RETRIES)
        return null
    }

    // Each line needs at least ten pipe-separated fields: number, id, the two names, the two
    // station codes as integers, then four time strings. Later fields are optional. A non-integer
    // station code or field 17 throws NumberFormatException out of this method, discarding the
    // whole list, and the callers count that as a failed attempt.
    private fun getTrains(urlConn: URLConnection): MutableList<Train>
    {
        val trains = mutableListOf<Train>()
        // Read once, so every line is split into recorded and prognosed against the same instant.
        val now = LocalDateTime.now()
        val stream = BufferedReader(InputStreamReader(urlConn.inputStream, "UTF-8"), 8192)
        stream.use {
            reader ->
            for (line in reader.lineSequence())
            {
                // Trailing empty fields are dropped, so a line whose actual times are empty and
                // last can fall below ten fields and be skipped.
                val trainData = line.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (trainData.size < 10) continue
                val jeId = trainData[1].trim()
                val trainNumber = trainData[0].trim()
                val fromName = trainData[2].trim()
                val toName = trainData[3].trim()
                val fromPLC = trainData[4].toInt()
                val toPLC = trainData[5].toInt()
                val plannedArrival = StringUtils.getTime(trainData[6])
                val plannedDeparture = StringUtils.getTime(trainData[7])
                val actualArrival = StringUtils.getTime(trainData[8])
                val actualDeparture = StringUtils.getTime(trainData[9])
                val plannedTrack = if (trainData.size > 10) trainData[10].trim() else ""
                val currentTrack = if (trainData.size > 11) trainData[11].trim() else ""
                // Only the substring is replaced, and the rest of the category text stays as
                // received.
                val trainCat = if (trainData.size > 12) trainData[12].trim().replace("autóbusz", "busz") else ""
                val name = if(trainData.size > 13) trainData[13].trim() else ""
                val routeNo = if(trainData.size > 14) trainData[14].trim() else ""
                val routeNoColor = if(trainData.size > 15) trainData[15].trim() else ""
                val routeNoBackgroundColor = if(trainData.size >16) trainData[16].trim() else ""
                // the field must be numeric, its value is not used
                if (trainData.size > 17) trainData[17].trim().toInt()
                val delayReason = if (trainData.size > 18) trainData[18].trim() else ""
                val remarks = if (trainData.size > 19) trainData[19].trim() else ""
                val havaria = if (trainData.size > 20) trainData[20].trim() else ""
                // An actual time equal to now or later counts as prognosed, and an earlier one
                // counts as recorded. When no actual time is given, both stay -1.
                val recordedArrival: Int
                val prognosedArrival: Int
                // isBefore compares the full date-time values from StringUtils.getTime. With now
                // at 10:00, an actual arrival at 10:05 becomes prognosed and one at 9:50 becomes
                // recorded.
                if (actualArrival != null)
                    if (!actualArrival.isBefore(now))
                    {
                        prognosedArrival = StringUtils.getTimeInMinutes(actualArrival)
                        recordedArrival = -1
                    }
                    else
                    {
                        recordedArrival = StringUtils.getTimeInMinutes(actualArrival)
                        prognosedArrival = -1
                    }
                else
                {
                    recordedArrival = -1
                    prognosedArrival = -1
                }
                val recordedDeparture: Int
                val prognosedDeparture: Int
                // Departures follow the same rule as arrivals, judged against the same now.
                if (actualDeparture != null)
                    if (!actualDeparture.isBefore(now))
                    {
                        prognosedDeparture = StringUtils.getTimeInMinutes(actualDeparture)
                        recordedDeparture = -1
                    }
                    else
                    {
                        recordedDeparture = StringUtils.getTimeInMinutes(actualDeparture)
                        prognosedDeparture = -1
                    }
                else
                {
                    recordedDeparture = -1
                    prognosedDeparture = -1
                }
                // currentTrack takes precedence, and plannedTrack is used only when currentTrack is
                // empty.
                val track = if (currentTrack.length > 0) currentTrack else plannedTrack
                // This format has no details address or unit times, so those are passed as "" and
                // -1.
                val train = Train(jeId, "", trainNumber, routeNo, name, trainCat,
                    fromPLC, toPLC, fromName, toName, -1, -1,
                    StringUtils.getTimeInMinutes(plannedArrival), StringUtils.getTimeInMinutes(plannedDeparture),
                    recordedArrival, recordedDeparture, prognosedArrival, prognosedDeparture,
                    track, remarks, havaria, delayReason, routeNoBackgroundColor, routeNoColor)
                trains.add(train)
            }
        }
        stream.close()
        return trains
    }


    // Reads the whole body into one string. readLine strips line breaks and they are not re-added,
    // so the lines are joined directly. A gzip stream is used only when Content-Encoding is
    // exactly "gzip", and any failure is logged and gives null.
    fun getStringFromConn(conn: HttpsURLConnection): String?
    {
        try
        {
            val inputStream = conn.inputStream
            var unzipped: GZIPInputStream? = null
            val reader =
                if (conn.getHeaderField("Content-Encoding") == "gzip")
                {
                    BufferedReader(InputStreamReader(GZIPInputStream(inputStream).also { unzipped = it }), 8192)
                }
                else
                    BufferedReader(InputStreamReader(inputStream), 8192)
            val sb = StringBuilder()
            var inputLine: String?
            while(reader.readLine().also {inputLine = it} != null) sb.append(inputLine)
            val responseData = sb.toString()
            reader.close()
            unzipped?.close()
            inputStream.close()
            return responseData
        }
        catch(ex: InterruptedException)
        {
            Log.i("StringUtils", null, ex)
        }
        catch(ex: InterruptedIOException)
        {
            Log.i("StringUtils", null, ex)
        }
        catch(ex: Exception)
        {
            Log.e("StringUtils", null, ex)
        }
        return null
    }

    // Posts a station query for today, with PLC, to providerURL and sends the JSON reply on to
    // decodeTrainsViaProxy for parsing. A non-OK status or a proxy result of null counts as a
    // failed attempt. An empty or unreadable reply returns null at once.
    private fun getTimetableLocally(providerURL: String): MutableList<Train>?
    {
        var trials = 0
        var trains: MutableList<Train>?
        do
        {
            // Reset each attempt, so the loop condition reflects only the latest attempt.
            trains = null
            try
            {
                // Today's date on the device, taken at midnight in the Europe/Budapest zone, so it
                // formats like T00:00:00+01:00 in winter.
                val startingTime = LocalDate.now().atStartOfDay().atZone(ZoneId.of("Europe/Budapest"))
                val nowString = startingTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                // The station code is zero-padded to nine digits: 12345 becomes "000012345".
                val plcStr = String.format("%09d", PLC)
                // The query is serialized to the JSON request body through its kotlinx serializer.
                val query = Query("StationInfo", nowString, plcStr, "0", "9999999")
                val url = URL(providerURL)
                Log.i(TAG, "query start");
                val urlConnection = url.openConnection() as HttpsURLConnection
                urlConnection.requestMethod = "POST"
                // These headers make the request look like a browser call from the site named in
                // Origin and Referer.
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0")
                urlConnection.setRequestProperty("Accept", "application/json, text/plain, */*")
                urlConnection.setRequestProperty("Accept-Language", "hu-HU,hu;q=0.5")
                // Only gzip is asked for, as it is the only encoding getStringFromConn decodes.
                urlConnection.setRequestProperty("Accept-Encoding", "gzip")
                urlConnection.setRequestProperty("Content-type", "application/json; charset=utf-8")
                // A fresh value is built on each attempt from random parts and a fixed suffix.
                urlConnection.setRequestProperty("UserSessionId", randomString(8)+"-"+randomString(4)+"-"+randomString(4)+"-8d61-4c469441dc67")
                urlConnection.setRequestProperty("Language", "hu")
                urlConnection.setRequestProperty("Origin", "https://jegy.mav.hu")
                urlConnection.setRequestProperty("DNT", "1")
                urlConnection.setRequestProperty("Connection", "keep-alive")
                urlConnection.setRequestProperty("Referer", "https://jegy.mav.hu/")
                urlConnection.setRequestProperty("Sec-Fetch-Dest", "empty")
                urlConnection.setRequestProperty("Sec-Fetch-Mode", "cors")
                urlConnection.setRequestProperty("Sec-Fetch-Site", "same-site")
				urlConnection.useCaches = false
                urlConnection.doInput = true
                urlConnection.doOutput = true
                // When either 8-second limit expires, a SocketTimeoutException reaches the first
                // catch below.
                urlConnection.connectTimeout = 8000
                urlConnection.readTimeout = 8000
                var writer = BufferedWriter(OutputStreamWriter(urlConnection.outputStream, "UTF-8"))
                writer.write(Json.encodeToString(Query.serializer(), query))
                writer.flush()
                writer.close()
                urlConnection.outputStream.close()
                // Reading the status code sends the request and waits for the reply.
                val responseCode = urlConnection.responseCode
                if (responseCode==HttpURLConnection.HTTP_OK)
                {
                    val responseData = getStringFromConn(urlConnection)
                    if (responseData == null || responseData.isEmpty()) return null
                    // Because decodeTrainsViaProxy retries internally and this loop retries on
                    // null, a failing proxy can lead to MAX_QUERY_RETRIES squared proxy attempts.
                    trains = decodeTrainsViaProxy(responseData)
                }
                // an attempt without trains counts as a failed one
                if (trains == null) trials++
            }
            catch(e: SocketTimeoutException)
            {
                // Caught before InterruptedIOException, of which it is a subclass, so a timeout
                // pauses one second and retries.
                Log.e(TAG, null, e);
                trials++
                Log.i(TAG, "socket timeout, retry attempt:"+trials);
                Thread.sleep(1000)
            }
            catch(e: InterruptedIOException)
            {
                // Other interrupted I/O ends the method without retrying.
                Log.i(TAG, "interrupted, retry attempt:" + trials);
                Log.i(TAG, null, e);
                return null;
            }
            catch(e: Exception)
            {
                Log.e(TAG, null, e);
                // A non-OK status does not pass through here, so it retries without the one-second
                // pause.
                trials++
                Log.i(TAG, "retry attempt:" + trials);
                Thread.sleep(1000)
            }
        }while(trains == null && trials < MAX_QUERY_RETRIES)
        // The result is null after MAX_QUERY_RETRIES attempts without trains.
        return trains
    }

    // Fetches a forest railway station's listing with a GET carrying today's date and PLC. A
    // 4-second timeout is an InterruptedIOException and so returns null without a retry. Other
    // exceptions retry after one second.
    private fun getTimetableFromServer(): MutableList<Train>?
    {
        var trials = 0
        do
        {
            try
            {
                val currentDateTime = LocalDateTime.now()
                val year = currentDateTime.year
                val month = currentDateTime.monthValue
                val day = currentDateTime.dayOfMonth
                // The date parts are not zero-padded, as in the other date-based request.
                val url = URL("http://proxy.example/vonatdroid/get_station_detail_forest_v1.php?" + "y=$year&m=$month&d=$day"+"&p="+PLC)
                val connection = url.openConnection()
                connection.doInput = true
                connection.useCaches = false
                connection.readTimeout = 4000
                connection.connectTimeout = 4000
                // An empty list counts as success and ends the loop.
                return getTrains(connection)
            }
            catch(e: InterruptedIOException)
            {
                Log.i(TAG, null, e);
                return null;
            }
            catch(e: Exception)
            {
                Log.e(TAG, null, e);
            }
            trials++
            Thread.sleep(1000);
        }while(trials < MAX_QUERY_RETRIES)
        return null
    }

    // Requests the station by PLC alone from the given base address, with the same retry and
    // interruption rules as getTimetableFromServer.
    private fun getTimetableViaProxy(baseURL: String): MutableList<Train>?
    {
        var trials = 0
        do
        {
            try
            {
                @Suppress("UNUSED_VARIABLE")
                val currentDateTime = LocalDateTime.now()
                val getMethod = "?plc=$PLC"
                val url = URL(baseURL + "/get_station_detail_v7.php" + getMethod)
                val connection = url.openConnection()
                connection.doInput = true
                connection.useCaches = false
                connection.readTimeout = 4000
                connection.connectTimeout = 4000
                return getTrains(connection)
            }
            catch(e: InterruptedIOException)
            {
                Log.i(TAG, null, e);
                return null;
            }
            catch(e: Exception)
            {
                Log.e(TAG, null, e);
            }
            trials++
            Thread.sleep(1000);
        }while(trials < MAX_QUERY_RETRIES)
        return null
    }

    // Each call reports once to sendUpdateEvent, with the list or null. The one exception is when
    // Connection.getURL returns null, which is only logged and leaves observers without an event.
    // Exceptions from Infra or Connection also lead to a null event.
    override fun run()
    {
        try
        {
            if (Infra.isForestRailwayStation(PLC))
            {
                val forestList = getTimetableFromServer()
                if (forestList != null)
                    Log.i(TAG, "forest trains:" + forestList.size)
                else
                    Log.i(TAG, "no forest trains");
                sendUpdateEvent(forestList);
            }
            else
            {
                val url = Connection.getURL()
                if(url!=null)
                {
                    // The source is chosen by a plain substring match on the address returned by
                    // Connection.getURL.
                    var data = if(url.contains("mav.hu")) getTimetableLocally(url)
                    else getTimetableViaProxy(url)
                    if (data != null)
                        Log.i(TAG, "trains:" + data.size)
                    else
                        Log.i(TAG, "no trains");
                    sendUpdateEvent(data);
                }
                else
                    Log.i(TAG, "error getting URL");
            }
            return;
        }
        catch(e: InterruptedIOException)
        {
            Log.i(TAG, null, e);
            sendUpdateEvent(null);
        }
        catch(e: Exception)
        {
            Log.e(TAG, null, e);
            sendUpdateEvent(null);
        }
    }

    // Observable requires this list, and it holds the observers that are registered.
    override val observers = ArrayList<Observer>()

}
