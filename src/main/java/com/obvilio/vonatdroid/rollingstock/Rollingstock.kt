/*
 * Builds a fixed table of known vehicles once, groups it by uic string, and answers lookups by uic
 * plus serial number. The init block fills a flat list and then sorts it into the map in list
 * order. get walks the matching group and returns the first vehicle whose serial range covers the
 * parsed serial, or whose bounds are negative. Nothing in the shown code writes to the map after
 * initialization.
 */
package com.obvilio.vonatdroid.rollingstock

import android.text.TextUtils
import android.util.Log

object Rollingstock {
    private val TAG = "Rollingstock"

    /**
     * Keys are the exact uic strings, with no normalization, so "0432" and "432" are separate
     * groups. Each list keeps the order its entries were added in init.
     */
    private val vehicles = HashMap<String, ArrayList<Vehicle>>()

    /**
     * Runs once, when the object is first accessed, so the map is filled before any get call can
     * read it.
     */
    init {
        val list = mutableListOf<Vehicle>()

        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Mk45", "8276"))
        list.add(Vehicle(Vehicle.Type.OTHER, "VF", "1488"))
        list.add(Vehicle(Vehicle.Type.LONG_DISTANCE_EMU, "Samu", "434"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Mk48", "2948"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Mazsola", "288"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Iker-Jenbacher", "1446"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Hernyó", "414"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Jenbacher", "247"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Vectron", "6193"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Ludmilla", "1232"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Ludmilla", "648"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Púpos", "408"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Dacia", "439"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Kis-Dacia", "438"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Iker-Bz", "1136"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "IP-Bz/Btzx", "8029"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "IP-Bz/Btzx", "8028"))
        list.add(Vehicle(Vehicle.Type.LIGHT_DMU, "Bz", "117"))
        list.add(Vehicle(Vehicle.Type.LIGHT_DMU, "IP-Bz", "127"))
        list.add(Vehicle(Vehicle.Type.LIGHT_DMU, "Iker Bz", "6312"))
        list.add(Vehicle(Vehicle.Type.LIGHT_DMU, "Iker Bz", "136"))
        list.add(Vehicle(Vehicle.Type.DMU, "Desiro", "1426"))
        list.add(Vehicle(Vehicle.Type.DMU, "Usgyi", "1416"))
        list.add(Vehicle(Vehicle.Type.TRAM_TRAIN, "CityLink", "1406"))
        list.add(Vehicle(Vehicle.Type.SUBURBAN_EMU, "Talent", "5342"))
        list.add(Vehicle(Vehicle.Type.SUBURBAN_EMU, "Talent", "1425"))
        list.add(Vehicle(Vehicle.Type.SUBURBAN_EMU, "Flirt", "1415"))
        list.add(Vehicle(Vehicle.Type.SUBURBAN_EMU, "KISS", "1815"))
        list.add(Vehicle(Vehicle.Type.SUBURBAN_EMU, "Flirt", "5341"))
        list.add(Vehicle(Vehicle.Type.SUBURBAN_EMU, "GySEV Flirt", "1435"))
        list.add(Vehicle(Vehicle.Type.SUBURBAN_EMU, "Kissamu/BVh", "5041"))
        list.add(Vehicle(Vehicle.Type.SUBURBAN_EMU, "Kissamu/BVh", "424"))
        list.add(Vehicle(Vehicle.Type.SUBURBAN_EMU, "Hernyó/BDV", "2105"))
        // Bounded to 0..99, so this entry matches only serials in that range. That includes a
        // missing or non-numeric serial, which get turns into 0.
        list.add(Vehicle(Vehicle.Type.LONG_DISTANCE_EMU, "Samu/BV", "9076", 0, 99))
        list.add(Vehicle(Vehicle.Type.LONG_DISTANCE_EMU, "Samu/Bmxtz", "8076", 0, 99))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Taurus", "470"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Akiem Taurus", "6182"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Vectron", "471"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Szöcske", "460"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Csaurusz", "477"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "TRAXX", "480"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Gigant", "630"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Cirmos", "1343"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Cirmos", "433"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Papagáj", "1243"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Papagáj", "0432"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Papagáj", "432"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Szili", "1143"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Szili", "431"))
        list.add(Vehicle(Vehicle.Type.ELECTRIC_LOCOMOTIVE, "Szili", "430"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Dacia", "478"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Csörgő", "2241"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Csörgő", "418"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Bobo", "448"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Szergej", "2362"))
        list.add(Vehicle(Vehicle.Type.DIESEL_LOCOMOTIVE, "Szergej", "628"))
        // All five "8005" entries share one uic and differ only by serial range, and get chooses
        // between them by serial. For example, serial "250" fails the 100..199, 300..399, 400..499
        // and 0..99 checks in turn and returns Kissamu/Bmxt.
        list.add(Vehicle(Vehicle.Type.DRIVING_TRAILER, "BDdf 1xx", "8005", 100, 199))
        list.add(Vehicle(Vehicle.Type.DRIVING_TRAILER, "BDdf 3xx", "8005", 300, 399))
        list.add(Vehicle(Vehicle.Type.DRIVING_TRAILER, "BDt 4xx", "8005", 400, 499))
        list.add(Vehicle(Vehicle.Type.DRIVING_TRAILER, "Hernyó/Bmxt", "8005", 0, 99))
        list.add(Vehicle(Vehicle.Type.DRIVING_TRAILER, "Kissamu/Bmxt", "8005", 200, 299))
        list.add(Vehicle(Vehicle.Type.DRIVING_TRAILER, "Bybdtee", "8055"))
        list.add(Vehicle(Vehicle.Type.DRIVING_TRAILER, "Akiem Astride", "490"))
        list.add(Vehicle(Vehicle.Type.DRIVING_TRAILER, "DSB ME", "9286"))

        // Grouping keeps list order within each uic, and that order decides which entry get
        // returns when several could match.
        for (v: Vehicle in list) {
            var group = vehicles[v.uic]
            if (group == null) {
                group = ArrayList<Vehicle>()
                vehicles[v.uic] = group
            }
            group.add(v)
        }

    }

    /**
     * Returns null when the uic is unknown, when no entry covers the serial, or when parsing
     * throws.
     */
    operator fun get(typeNo: String, serialNo: String?): Vehicle? {
        try {
            val list = vehicles[typeNo]
            if (list != null) {
                // A null, empty or non-digit serial falls back to 0, so it matches entries whose
                // range includes 0 or that are unbounded. A digit string too large for Int makes
                // toInt throw, and the catch turns that into a null result.
                val s = if (serialNo != null && serialNo.isNotEmpty() && TextUtils.isDigitsOnly(serialNo)) serialNo.toInt() else 0
                // A negative bound means the vehicle matches any serial number
                for (v: Vehicle in list) {
                    // The first match in group order wins, so an unbounded entry placed before a
                    // bounded one in the same group would always shadow it.
                    if (v.minSerialNo < 0 || v.maxSerialNo < 0 || (v.minSerialNo <= s && v.maxSerialNo >= s)) return v
                }
            }
        } catch (e: Exception) {
            // Logs the exception with a null message, then falls through to return null instead of
            // propagating it.
            Log.e(TAG, null, e)
        }
        return null
    }


}
