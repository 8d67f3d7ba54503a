/*
 * Holds one train's timetable entry between two stations. Times are kept as minutes after
 * midnight, and a negative value means the time is absent. Getters turn these into LocalTime by
 * taking the recorded value first, then the prognosed, then the planned. The delay methods compare
 * the actual or forecast minute against the planned one. Feature flags come from phrase matches in
 * the remarks text, and the category string picks a short label and an icon.
 */
package com.obvilio.vonatdroid.timetable

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.core.content.ContextCompat
import com.obvilio.vonatdroid.R
import java.time.LocalTime

/**
 * Every time parameter is a minute count from midnight, for example 14:05 is 845; any negative
 * value marks it as unknown, which the has* checks and getters below rely on.
 */
class Train(
    var jeId: String,
    var searchCode: String,
    var trainNumber: String,
    var routeNo: String,
    var name: String,
    var trainCat: String,
    val fromPLC: Int,
    val toPLC: Int,
    val fromName: String,
    val toName: String,
    var fromDeparture: Int,
    var toDeparture: Int,
    private var plannedArrival: Int,
    private var plannedDeparture: Int,
    private var recordedArrival: Int,
    private var recordedDeparture: Int,
    private var prognosedArrival: Int,
    private var prognosedDeparture: Int,
    var track: String,
    private var remarks: String,
    var havaria: String,
    var delayReason: String,
    var routeNoBackgroundColor: String?,
    var routeNoColor: String?
) {

    /**
     * Each remark check is a case-insensitive substring search, so the phrase may appear anywhere
     * inside a longer remarks text.
     */
    fun hasBicycle(): Boolean {
        return remarks.contains("kerékpárszállító", true)
    }

    fun hasBicycleLimited(): Boolean {
        return remarks.contains("Kerékpárok a kijelölt helyen korlátozott", true)
    }

    fun hasSecondClassOnly(): Boolean {
        // True only when the first phrase is present and the second is absent.
        return remarks.contains("2. osztályú kocsikkal közlekedik", true) && !remarks.contains("1. osztályú kocsi", true)
    }

    fun hasObligatorySeatReservation(): Boolean {
        return remarks.contains("Helyjegy váltása kötelező", true)
    }

    fun hasHavaria(): Boolean {
        // An empty havaria string counts as none; any other text, even whitespace, counts.
        return havaria.isNotEmpty()
    }

    fun hasRecordedDeparture(): Boolean {
        // Zero is a valid time (midnight), so the test is >= 0 rather than > 0.
        return recordedDeparture >= 0
    }

    fun hasRecordedArrival(): Boolean {
        return recordedArrival >= 0
    }

    fun hasPrognosedDeparture(): Boolean {
        return prognosedDeparture >= 0
    }

    fun hasPrognosedArrival(): Boolean {
        return prognosedArrival >= 0
    }

    val shortTrainCat: String? get() {
        return try {
            // The replacements are case-sensitive and run in order, so "InterCity" becomes "IC",
            // while other categories only lose the literal "vonat" substring.
            trainCat.replace("vonat", "")
                .replace("InterCity", "IC")
                .replace("InterRégió", "IR")
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            null
        }
    }

    fun hasDeparture(): Boolean {
        try {
            // True if at least one of the three departure times is present.
            return !(recordedDeparture < 0 && plannedDeparture < 0 && prognosedDeparture < 0)
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return false
    }

    fun hasArrival(): Boolean {
        try {
            return !(recordedArrival < 0 && plannedArrival < 0 && prognosedArrival < 0)
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return false
    }

    val departure: LocalTime? get() {
        try {
            // Recorded wins over prognosed, which wins over planned. A value of 1500 gives hour
            // 25, which LocalTime.of rejects; the exception is logged and null is returned.
            if (recordedDeparture >= 0) {
                return LocalTime.of(recordedDeparture / 60, recordedDeparture % 60)
            }
            if (prognosedDeparture >= 0) {
                return LocalTime.of(prognosedDeparture / 60, prognosedDeparture % 60)
            }
            if (plannedDeparture >= 0) {
                return LocalTime.of(plannedDeparture / 60, plannedDeparture % 60)
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    fun getPlannedDeparture(): LocalTime? {
        try {
            if (plannedDeparture >= 0)
                return LocalTime.of(plannedDeparture / 60, plannedDeparture % 60)
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    val arrival: LocalTime? get() {
        try {
            if (recordedArrival >= 0) {
                return LocalTime.of(recordedArrival / 60, recordedArrival % 60)
            }
            if (prognosedArrival >= 0) {
                return LocalTime.of(prognosedArrival / 60, prognosedArrival % 60)
            }
            if (plannedArrival >= 0) {
                return LocalTime.of(plannedArrival / 60, plannedArrival % 60)
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    fun getPlannedArrival(): LocalTime? {
        return try {
            if (plannedArrival >= 0)
                LocalTime.of(plannedArrival / 60, plannedArrival % 60)
            else
                null
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            null
        }
    }

    // An evening planned time paired with an early-morning actual time is treated as crossing midnight.
    fun getArrivalDelayInMinutes(): Int {
        // Without a planned time there is no baseline, so 0 is returned, as it is when neither a
        // recorded nor a prognosed time exists.
        if (plannedArrival < 0) {
            return 0
        }
        if (recordedArrival >= 0) {
            var dif = recordedArrival
            // Example: planned 23:50 (1430) and recorded 00:10 (10); since 1430 >= 1080 and 10 <
            // 720, the 10 becomes 1450 and the delay is 20. An early train gives a negative
            // result, so planned 600 with recorded 595 gives -5.
            if (plannedArrival >= (18 * 60) && dif < (12 * 60)) {
                dif += (24 * 60)
            }
            return dif - plannedArrival
        }
        if (prognosedArrival >= 0) {
            var dif = prognosedArrival
            if (plannedArrival >= (18 * 60) && dif < (12 * 60)) {
                dif += (24 * 60)
            }
            return dif - plannedArrival
        }
        return 0
    }

    fun getDepartureDelayInMinutes(): Int {
        if (plannedDeparture < 0) {
            return 0
        }
        // Mirrors getArrivalDelayInMinutes, with recorded departure taking priority over prognosed
        // and the same 18:00/12:00 midnight rule.
        if (recordedDeparture >= 0) {
            var dif = recordedDeparture
            if (plannedDeparture >= (18 * 60) && dif < (12 * 60)) {
                dif += (24 * 60)
            }
            return dif - plannedDeparture
        }
        if (prognosedDeparture >= 0) {
            var dif = prognosedDeparture
            if (plannedDeparture >= (18 * 60) && dif < (12 * 60)) {
                dif += (24 * 60)
            }
            return dif - plannedDeparture
        }
        return 0
    }

    private val isRailJet: Boolean
        get() {
            try {
                // The case-insensitive "rj" match hits any category containing those two letters,
                // and getIconDrawable checks it before the named categories, so it takes
                // precedence.
                return trainCat.contains("railjet", true) || trainCat.contains("rj", true)
            } catch (e: Exception) {
                Log.e(TAG, null, e)
            }
            return false
        }

    fun getIconDrawable(context: Context): Drawable? {
        try {
            if (isRailJet) {
                return ContextCompat.getDrawable(context, R.drawable.train_icon_railjet)
            }
            // Comparisons ignore case but must match the whole string; an empty or unlisted
            // category falls through to null.
            if (trainCat.isNotEmpty()) {
                if (trainCat.equals("InterCity", true)) {
                    return ContextCompat.getDrawable(context, R.drawable.train_icon_ic)
                }
                // Three spellings are accepted for the same icon.
                if (trainCat.equals("InterRégio", true) || trainCat.equals(
                        "InterRégió",
                        true
                    ) || trainCat.equals("InterRegio", true)
                ) {
                    return ContextCompat.getDrawable(context, R.drawable.train_icon_ir)
                }
                if (trainCat.equals("EuroCity", true)) {
                    return ContextCompat.getDrawable(context, R.drawable.train_icon_ec)
                }
                if (trainCat.equals("EuroNight", true)) {
                    return ContextCompat.getDrawable(context, R.drawable.train_icon_en)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    companion object {
        const val TAG: String = "Train"
    }

}
