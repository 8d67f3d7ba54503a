/*
 * Fetches a server URL from the proxy's get_url.php endpoint and caches it in the companion fields
 * for ten minutes. getURL holds the companion lock for the whole check-and-fetch, so concurrent
 * callers wait and then reuse one result.
 */
package com.obvilio.vonatdroid.sys

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.time.LocalDateTime

class Connection {
    companion object {
        /**
         * 600 s is ten minutes.
         */
        const val UPDATE_INTERVAL_IN_SECONDS = 600L
        var lastURL: String? = null
        var lastUpdate: LocalDateTime? = null

        @Throws(IOException::class)
        fun getURL(): String? {
            synchronized(this@Companion) {
                // Refetch when nothing is cached or the cache has expired; for example, a value
                // fetched at 12:00:00 is reused until 12:10:00.
                if (lastURL == null || lastUpdate == null || lastUpdate!!.plusSeconds(UPDATE_INTERVAL_IN_SECONDS).isBefore(
                        LocalDateTime.now())
                ) {
                    // we don't have URL yet or cache is expired, querying
                    val url = URL("$baseProxyURL/get_url.php")
                    val urlConn = url.openConnection()
                    urlConn.doInput = true
                    urlConn.useCaches = false

                    BufferedReader(
                        InputStreamReader(urlConn.getInputStream(), "UTF-8"),
                        8192
                    ).use { reader ->
                        for (line in reader.lineSequence()) {
                            // The last non-blank line of the response wins. If there is none,
                            // lastUpdate is not set, so the next call queries again.
                            val trimmed = line.trim()
                            if (trimmed.length > 0) {
                                lastURL = trimmed
                                lastUpdate = LocalDateTime.now()
                            }
                        }
                    }
                }
                // An IOException from the request propagates to the caller; otherwise the
                // previously cached value, possibly null, is returned.
                return lastURL
            }
        }
    }
}
