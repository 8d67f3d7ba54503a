/*
 * Helpers that turn epoch-second strings into LocalDateTime, times into minutes after midnight,
 * and an HTTPS response body into one string with gzip handled. Failures are logged and returned
 * as null or -1 instead of thrown. The two reader functions have identical bodies, so a change to
 * one is not reflected in the other.
 */
package com.obvilio.vonatdroid.sys

import android.util.Log
import com.obvilio.vonatdroid.ui.stationDetail.StationDetailDataProvider
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.time.LocalDateTime
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

class StringUtils {
    companion object {

        const val TAG = "StringUtils"


        /**
         * Blank or negative input gives null, and non-numeric text throws NumberFormatException,
         * which is caught and also gives null. For example, "3600" becomes one hour after the
         * epoch, shifted by StationDetailDataProvider's offset.
         */
        fun getTime(dateStr: String): LocalDateTime? {
            return try {
                if (dateStr.isBlank() || dateStr.toLong() < 0)
                    return null
                LocalDateTime.ofEpochSecond(dateStr.toLong(), 0, StationDetailDataProvider.defaultZoneOffset)
            } catch (e: Exception) {
                Log.e("TrainDetailDataProvider", null, e)
                null
            }
        }

        /**
         * Example: 14:35 gives 14*60+35 = 875. A null time gives -1.
         */
        fun getTimeInMinutes(time: LocalDateTime?): Int {
            return try {
                time?.let { (it.hour * 60 + it.minute) } ?: -1
            } catch (e: Exception) {
                Log.e(TAG, null, e)
                -1
            }
        }


        /**
         * Picks the decoder in this order: a gzip Content-Encoding header means gunzip; a text/xml
         * or RSS content type means plain text; any other type is still treated as gzip. A null
         * content type throws and ends up returning null.
         */
        fun getStringFromConn(conn: HttpsURLConnection): String? {
            try {
                val iStream = conn.inputStream
                var iStreamGZIP: GZIPInputStream? = null
                val iStreamGZIPReader: BufferedReader
                iStreamGZIPReader = if (conn.getHeaderField("Content-Encoding") == "gzip") {
                    iStreamGZIP = GZIPInputStream(iStream)
                    // InputStreamReader without a charset uses the platform default encoding.
                    BufferedReader(InputStreamReader(iStreamGZIP), 8192)
                } else if (conn.contentType.startsWith("text/xml") || conn.contentType.startsWith("application/rss+xml")) {
                    // Not gzip
                    BufferedReader(InputStreamReader(iStream), 8192)
                } else {
                    iStreamGZIP = GZIPInputStream(iStream)
                    BufferedReader(InputStreamReader(iStreamGZIP), 8192)
                }
                val aux = StringBuilder()
                var curr: String?
                while (iStreamGZIPReader.readLine().also { curr = it } != null) {
                    aux.append(curr)
                }

                val reply = aux.toString()
                iStreamGZIPReader.close()
                iStreamGZIP?.close()
                iStream.close()
                return reply
            } catch (e: InterruptedException) {
                Log.i(TAG, null, e)
            } catch (e: InterruptedIOException) {
                Log.i(TAG, null, e)
            } catch (e: Exception) {
                // SocketTimeoutException, ConnectionTimeout
                Log.e(TAG, null, e)
            }
            return null
        }

        /**
         * Behaves exactly like getStringFromConn. Despite the Throws annotation, exceptions raised
         * inside are caught and turned into null.
         */
        @Throws(IOException::class)
        fun getXMLStringFromConn(conn: HttpsURLConnection): String? {
            try {
                val iStream = conn.inputStream
                var iStreamGZIP: GZIPInputStream? = null
                val iStreamGZIPReader: BufferedReader
                iStreamGZIPReader = if (conn.getHeaderField("Content-Encoding") == "gzip") {
                    iStreamGZIP = GZIPInputStream(iStream)
                    BufferedReader(InputStreamReader(iStreamGZIP), 8192)
                } else if (conn.contentType.startsWith("text/xml") || conn.contentType.startsWith("application/rss+xml")) {
                    // Not gzip
                    BufferedReader(InputStreamReader(iStream), 8192)
                } else {
                    iStreamGZIP = GZIPInputStream(iStream)
                    BufferedReader(InputStreamReader(iStreamGZIP), 8192)
                }
                val aux = StringBuilder()
                var curr: String?
                while (iStreamGZIPReader.readLine().also { curr = it } != null) {
                    aux.append(curr)
                }

                val reply = aux.toString()
                iStreamGZIPReader.close()
                iStreamGZIP?.close()
                iStream.close()
                return reply
            } catch (e: InterruptedException) {
                Log.i(TAG, null, e)
            } catch (e: InterruptedIOException) {
                Log.i(TAG, null, e)
            } catch (e: Exception) {
                // SocketTimeoutException, ConnectionTimeout
                Log.e(TAG, null, e)
            }
            return null
        }
    }
}
