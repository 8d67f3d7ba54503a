/*
 * Shared constants: service base URLs, default map coordinates, preference file names and their
 * attribute keys, date formats, and polling intervals and retry limits.
 */
package com.obvilio.vonatdroid.sys

import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter

const val baseElviraURL: String = "http://elvira.mav-start.hu/elvira.dll"

const val baseProxyURL: String = "http://transit-proxy.example/vonatdroid"
const val METRONOM_URL = "https://takt.kapella2.hu/metronom-server"
const val IEMIG_HOST = "iemig.mav-trakcio.hu"
/**
 * Built from IEMIG_HOST, so changing the host changes both values.
 */
const val IEMIG_URL = "https://$IEMIG_HOST"
const val VONATINFO_URL = "https://vonatinfo.mav-start.hu"
val DEFAULT_LAT = 47.497913f
val DEFAULT_LON = 19.040236f
const val PREF_KEY_STATIONS_NEARBY = "vonatdroid_ng_stations_nearby"
const val PREF_KEY_STATION_DETAIL = "vonatdroid_ng_station_detail"
const val PREF_KEY_MAP = "vonatdroid_ng_map"
const val PREF_KEY_VEHICLES = "vonatdroid_ng_vehicles"
const val PREF_KEY_PINNED = "vonatdroid_ng_pinned"
const val PREF_KEY_STATION_FILTER = "vonatdroid_ng_station_filter"
const val PINNED_ATTR_KEY = "pinnedStations"
const val STATION_DETAIL_MODE_ATT_KEY = "mode"
const val VEHICLE_ATT_KEY = "vehicleArchive"
const val STATION_FILTER_TEXT_ATTR_KEY = "stationFilterText"

/**
 * This key and the next hold the start and end of the last station-detail query.
 */
const val STATION_DETAIL_LAST_QUERY_TIME_ATT_KEY = "lastQueryStartTime"
const val STATION_DETAIL_LAST_QUERY_END_TIME_ATT_KEY = "lastQueryEndTime"
/**
 * Upper bound on attempts for a failing query.
 */
const val MAX_QUERY_RETRIES = 3

val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd")
val DATE_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm")
val SHORT_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Thirty seconds between station-detail queries.
 */
val STATION_DETAIL_QUERY_PERIOD_IN_SECS = 30L

/**
 * Evaluates to 297 seconds, three seconds under five minutes.
 */
val VEHICLE_DISTRIBUTION_INTERVAL_SECONDS = 5 * 60L - 3
