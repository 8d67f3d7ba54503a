/*
 * Fills the rows of a station timetable list from a list of trains, showing departure or arrival
 * data depending on the mode set through setDisplayMode. For each row, getView reads the time
 * fields that match the mode and draws a route-number badge or a train-category icon. It then
 * builds a bottom line with the category, train number, delay, live vehicle details and inline
 * service icons, and a top line with planned and actual time, destination or origin, and track.
 * Finally it tints the row background by delay. The trains list is read only while holding its
 * monitor, both when filling rows and in the two search helpers. The search helpers return the
 * index of the first train whose departure or arrival is not earlier than now.
 */
package com.obvilio.vonatdroid.ui.stationDetail

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Spannable
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.rollingstock.Rollingstock
import com.obvilio.vonatdroid.sys.GUIUtils
import com.obvilio.vonatdroid.sys.SHORT_TIME_FORMAT
import com.obvilio.vonatdroid.timetable.Train
import com.obvilio.vonatdroid.ui.map.VehicleLiveDataProvider
import com.obvilio.vonatdroid.ui.stationDetail.StationDetailFragment.Mode
import java.time.LocalTime
import java.util.HashMap
import kotlin.math.roundToInt

/**
 * The trains list is the same object handed to ArrayAdapter and is also the lock for every read
 * here. vehicleLiveDataProvider is asked for live vehicle details by train number.
 */
class StationDetailListAdapter(private val context: Context, resource: Int, private val trains: List<Train>, private val vehicleLiveDataProvider: VehicleLiveDataProvider): ArrayAdapter<Train>(context, resource, trains) {

    private var routeNoBackgrounds = HashMap<String, GradientDrawable>()

    /**
     * getView reads this on every call, so a new mode shows up the next time a row is drawn.
     */
    private var mode = StationDetailFragment.Mode.DEPARTURE

    /**
     * Only stores the mode. It does not call notifyDataSetChanged, so rows already on screen keep
     * the old mode until they are redrawn.
     */
    fun setDisplayMode(newMode: StationDetailFragment.Mode) {
        try {
            mode = newMode
        } catch(ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }
    /**
     * Appends a space and a placeholder character, then covers that last character with an image
     * span sized to the text height while keeping the icon's aspect ratio. For example, a 24x16
     * icon in 32 px text gets bounds 48x32. TextView.append turns the text into an editable
     * buffer, which is what lets the Spannable cast succeed. Any failure is logged and the text is
     * left as far as it got.
     */
    private fun addServiceIcon(bt: TextView?, icon: Drawable) {
        try {
            if(bt != null) {
                bt.append(" a")
                val span = bt.getText() as Spannable
                val height = bt.textSize
                val width = (icon.intrinsicWidth * height / icon.intrinsicHeight).roundToInt()
                icon.setBounds(0, 0, width, height.roundToInt())
                // The span covers exactly the placeholder, which is the last character after the
                // append.
                span.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BASELINE), span.length - 1, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        } catch(ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * On API 29 and up, the icon is drawn as an image span. When iconColor is given, the icon is
     * tinted with it, because BlendModeColorFilter exists only from API 29. Older devices append
     * the short category text instead, or nothing when it is null or empty. No leading space is
     * added, because the caller clears the badge text first.
     */
    private fun addTrainCatIcon(bt: TextView?, icon: Drawable, iconColor: Int?, trainCat: String?) {
        try {
            if(bt != null) {
                if(Build.VERSION.SDK_INT > 28) {
                    bt.append("a")
                    val span = bt.getText() as Spannable
                    val height = bt.textSize
                    val width = (icon.intrinsicWidth * height / icon.intrinsicHeight).roundToInt()
                    icon.setBounds(0, 0, width, height.roundToInt())
                    val imageSpan = ImageSpan(icon, ImageSpan.ALIGN_BOTTOM)
                    if(iconColor != null) {
                        // SRC_ATOP paints the colour only where the icon itself has pixels, so the
                        // icon's shape is kept.
                        imageSpan.drawable.colorFilter = BlendModeColorFilter(iconColor, BlendMode.SRC_ATOP)
                    }
                    span.setSpan(imageSpan, span.length - 1, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                } else {
                    if(!trainCat.isNullOrEmpty()) {
                        bt.append(trainCat)
                    }
                }
            }
        } catch(ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Returns null when no background colour is given or when parsing fails, because the exception
     * is caught and logged. Otherwise it returns a rounded drawable filled with that colour and a
     * 1 dp black border.
     */
    private fun getRouteNoBackground(context: Context, textColor: String?, backgroundColor: String?): GradientDrawable? {
        try {
            if(!backgroundColor.isNullOrEmpty()) {
                var routeNoBackground = routeNoBackgrounds[textColor + backgroundColor]
                if (routeNoBackground == null) {
                    routeNoBackground = GradientDrawable()
                    // Colours are stored without the leading hash, for example "0000FF" becomes
                    // "#0000FF". Color.parseColor throws on any text that is not a valid #RRGGBB
                    // or #AARRGGBB value.
                    routeNoBackground.setColor(Color.parseColor("#$backgroundColor"))
                    routeNoBackground.setStroke(GUIUtils.dipToPixels(context, 1F).roundToInt(), Color.BLACK)
                    routeNoBackground.cornerRadius = GUIUtils.dipToPixels(context, 4F)
                    // GradientDrawable.setPadding is only available from API 29. Below that, the
                    // badge keeps the padding of its view.
                    if (Build.VERSION.SDK_INT > 28) {
                        routeNoBackground.setPadding(
                            GUIUtils.dipToPixels(context, 4F).roundToInt(),
                            GUIUtils.dipToPixels(context, 1F).roundToInt(),
                            GUIUtils.dipToPixels(context, 4F).roundToInt(),
                            GUIUtils.dipToPixels(context, 1F).roundToInt()
                        )
                    }
                }
                return routeNoBackground
            }
        } catch(ex: Exception) {
            Log.e(TAG, null, ex)
        }
        return null
    }
    /**
     * Reuses convertView when the list offers one and otherwise inflates a new row. Every field
     * that may hold data from another train is set or cleared, because recycled rows keep their
     * old content. The whole fill runs while holding the trains monitor. On any exception, the
     * error is logged and whatever view exists is returned, or an empty View, so one bad row does
     * not break the list.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = null
        try {
            view = convertView
            if (view == null) {
                // The parent is null, so the row is not attached here. The ListView attaches the
                // returned view.
                view = View.inflate(getContext(), R.layout.station_detail_row, null)
            }
            if (view != null) {
                synchronized(trains) {
                    // A position outside the list throws here and falls through to the catch,
                    // which returns the view unfilled.
                    val trainToShow = trains[position]
                    val topTextView = view.findViewById<TextView?>(R.id.toptext)
                    val bottomTextView = view.findViewById<TextView?>(R.id.bottomtext)
                    val rootView: LinearLayout? = view.findViewById(R.id.stationListItemRoot)
                    val routeNoView: TextView? = view.findViewById(R.id.routeNo)
                    val now = LocalTime.now()
                    var hasRecordedTime: Boolean
                    var hasPrognosedTime: Boolean
                    var time: LocalTime?
                    var plannedTime: LocalTime?
                    var delayInMinutes: Int
                    // Any mode other than DEPARTURE uses the arrival fields.
                    if (mode == Mode.DEPARTURE) {
                        hasRecordedTime = trainToShow.hasRecordedDeparture()
                        hasPrognosedTime = trainToShow.hasPrognosedDeparture()
                        time = trainToShow.departure
                        plannedTime = trainToShow.getPlannedDeparture()
                        delayInMinutes = trainToShow.getDepartureDelayInMinutes()
                    } else {
                        hasRecordedTime = trainToShow.hasRecordedArrival()
                        hasPrognosedTime = trainToShow.hasPrognosedArrival()
                        time = trainToShow.arrival
                        plannedTime = trainToShow.getPlannedArrival()
                        delayInMinutes = trainToShow.getArrivalDelayInMinutes()
                    }

                    val trainCatIcon = trainToShow.getIconDrawable(context)
                    if(routeNoView != null) {
                        // The badge is hidden only when there is neither a route number nor a
                        // category icon.
                        if(trainToShow.routeNo.isEmpty() && trainCatIcon == null) {
                            routeNoView.visibility = View.GONE
                        } else {
                            routeNoView.visibility = View.VISIBLE
                            // The background is applied when there is a route number or when the
                            // device can draw category icons. On older devices with only a
                            // category, the badge falls back to plain text.
                            if (Build.VERSION.SDK_INT > 28 || !trainToShow.routeNo.isNullOrEmpty()) {
                                val routeNoBackground = getRouteNoBackground(context, trainToShow.routeNoColor, trainToShow.routeNoBackgroundColor)
                                // Null clears a recycled badge's previous colour.
                                routeNoView.background = routeNoBackground
                            }
                            // A route number takes precedence over the category icon.
                            if (trainToShow.routeNo.isNotEmpty()) {
                                routeNoView.setText(trainToShow.routeNo)
                                if (!trainToShow.routeNoColor.isNullOrEmpty())
                                    routeNoView.setTextColor(Color.parseColor("#${trainToShow.routeNoColor}"))
                            } else if(trainCatIcon != null) {
                                // The text is cleared first, because addTrainCatIcon appends to
                                // the existing text.
                                routeNoView.setText("")
                                val trainCatColor = if(trainToShow.routeNoColor.isNullOrEmpty()) null else Color.parseColor("#${trainToShow.routeNoColor}")
                                addTrainCatIcon(
                                    routeNoView,
                                    trainCatIcon,
                                    trainCatColor,
                                    trainToShow.shortTrainCat
                                )
                            }
                        }
                    }

                    // Both the planned time and the current time for the mode are needed to fill a
                    // row. Otherwise the row is cleared.
                    if(plannedTime != null && time != null) {


                        if (bottomTextView != null) {
                            // With a route number, the category is already in the badge, so only a
                            // space is used. Without one, the short category is used, or an empty
                            // string when it is null.
                            val trainCatString =
                                if (trainToShow.routeNo.isNotEmpty()) " " else trainToShow.shortTrainCat ?: ""
                            // Spaced dashes are collapsed, for example "A - B" becomes "A-B".
                            val trainNameAppendix = trainToShow.name.replace(" - ", "-")
                            bottomTextView.text = "";
                            // The train name and the delay are added only when the delay is
                            // positive. For example, category "IC", number 512, name "A-B" and a
                            // delay of 7 give "IC 512 A-B, " followed by the delay label, ":7 "
                            // and the minutes label. When a category icon exists, the category
                            // prefix is left out.
                            if (delayInMinutes > 0) {
                                val delayAppendix =
                                    ", ${context.getString(R.string.delay)}:${delayInMinutes} ${
                                        context.getString(
                                            R.string.minutes
                                        )
                                    }"
                                bottomTextView.append("${if (trainCatIcon != null) "" else trainCatString} ${trainToShow.trainNumber}${if(trainNameAppendix.isEmpty()) "" else " $trainNameAppendix"}$delayAppendix")
                            } else {
                                bottomTextView.append("${if (trainCatIcon != null) "" else trainCatString} ${trainToShow.trainNumber}")
                            }
                            // The second argument is true only when the train has a departure
                            // earlier than the current time, whatever the mode.
                            val vehicle =
                                vehicleLiveDataProvider.getVehicle(
                                    trainToShow.trainNumber,
                                    trainToShow.departure != null && trainToShow.departure!!.isBefore(LocalTime.now())
                                )
                            if (vehicle != null) {
                                // typeNo and serialNo are both read while holding the vehicle's
                                // monitor.
                                synchronized(vehicle) {
                                    var append = ""
                                    val typeNo = vehicle.typeNo;
                                    val serialNo = vehicle.serialNo;
                                    // The serial number and the rolling-stock name are shown only
                                    // when a type number exists. For example, type "415", serial
                                    // "123" and a found record named "Name" append ",415 123
                                    // (Name)".
                                    if (!typeNo.isNullOrEmpty()) {
                                        append = typeNo;
                                        if (!serialNo.isNullOrEmpty()) {
                                            append += " ${serialNo}";
                                        }
                                        val rollingstock = Rollingstock.get(typeNo, serialNo)
                                        rollingstock?.let {
                                            append += " (${it.name})"
                                        }
                                    }
                                    if (append.isNotEmpty()) {
                                        bottomTextView.append(",$append")
                                    }
                                }
                            }

                            // Service icons are appended in a fixed order: seat reservation,
                            // bicycle, limited bicycle, second class only, then havaria. Each one
                            // is added independently of the others.
                            if (trainToShow.hasObligatorySeatReservation()) {
                                val icon = context.resources.getDrawable(R.drawable.icon_r, context.theme)
                                addServiceIcon(bottomTextView, icon)
                            }
                            if (trainToShow.hasBicycle()) {
                                val icon = context.resources.getDrawable(R.drawable.icon_cycle, context.theme)
                                addServiceIcon(bottomTextView, icon)
                            }
                            if (trainToShow.hasBicycleLimited()) {
                                val icon = context.resources.getDrawable(R.drawable.icon_cycle_limited, context.theme)
                                addServiceIcon(bottomTextView, icon)
                            }
                            if (trainToShow.hasSecondClassOnly()) {
                                val icon = context.resources.getDrawable(R.drawable.icon_2, context.theme)
                                addServiceIcon(bottomTextView, icon)
                            }
                            if(trainToShow.hasHavaria()) {
                                val icon = context.resources.getDrawable(R.drawable.exclam, context.theme)
                                addServiceIcon(bottomTextView, icon)
                            }
                        }
                        // The track is wrapped in parentheses, for example "3" becomes " (3)". An
                        // empty track adds nothing.
                        val trackWrapped: String = if (trainToShow.track.isNotEmpty())
                            " (${trainToShow.track})"
                        else
                            "";

                        // This shared prefix shows the planned time, an arrow, and opens bold for
                        // the actual time that follows.
                        val departurePart = "<big>${SHORT_TIME_FORMAT.format(plannedTime)}→<b>"

                        // Without recorded or prognosed time, only departures already due show an actual time
                        if (hasRecordedTime
                            || (hasPrognosedTime && (trainToShow.fromName.isNotEmpty() || mode != Mode.DEPARTURE || plannedTime.isBefore(now)))
                            || (!hasPrognosedTime && mode != Mode.ARRIVAL && !(mode == Mode.DEPARTURE && plannedTime.isAfter(now)))) {
                            val tenMinutesAgo = now.minusMinutes(10)
                            // Precedence groups this as: departure mode, no recorded time, and
                            // either the train has no origin name and its planned time has passed,
                            // or the shown time is more than ten minutes old. For example, at
                            // 10:20 a time of 10:05 is before 10:10, so "??:??" is shown instead
                            // of the time.
                            if ((mode == Mode.DEPARTURE) && !hasRecordedTime && (trainToShow.fromName
                                    .isEmpty() && plannedTime.isBefore(now) || time.isBefore(
                                    tenMinutesAgo
                                ))
                            ) {
                                if(topTextView != null) {
                                    topTextView.setText(
                                        HtmlCompat.fromHtml(
                                            "$departurePart??:??</big></b>" + " <big><b>" + (if(mode == Mode.DEPARTURE) trainToShow.toName else trainToShow.fromName) + "</b>" + trackWrapped + "</big>",
                                            HtmlCompat.FROM_HTML_MODE_LEGACY
                                        ), TextView.BufferType.SPANNABLE
                                    )
                                }
                            } else {
                                if(topTextView != null){
                                    topTextView.setText(
                                        HtmlCompat.fromHtml(
                                            "$departurePart" + SHORT_TIME_FORMAT.format(time) + "</big></b> <big><b>" + (if(mode == Mode.DEPARTURE) trainToShow.toName else trainToShow.fromName) + "</b>" + trackWrapped + "</big>",
                                            HtmlCompat.FROM_HTML_MODE_LEGACY
                                        ), TextView.BufferType.SPANNABLE
                                    )
                                }
                            }
                            // Delay bands are: 0 or less, 1–4, 5–9, 10–14, and 15 or more. For
                            // example, a delay of 7 selects delay_item_min_5.
                            if (delayInMinutes <= 0) {
                                rootView?.setBackgroundResource(R.drawable.delay_item_on_time_0)
                            } else if (delayInMinutes < 5) {
                                rootView?.setBackgroundResource(R.drawable.delay_item_on_time)
                            } else if (delayInMinutes < 10) {
                                rootView?.setBackgroundResource(R.drawable.delay_item_min_5)
                            } else if (delayInMinutes < 15) {
                                rootView?.setBackgroundResource(R.drawable.delay_item_min_10)
                            } else {
                                rootView?.setBackgroundResource(R.drawable.delay_item_min_15)
                            }
                        } else {
                            // Only the planned time is shown, and the row gets the unknown-delay
                            // background. For example, in departure mode with only a prognosed
                            // time, an empty origin name and a planned time later than now, the
                            // condition above is false and this branch runs.
                            if(topTextView != null) {
                                topTextView.setText(
                                    HtmlCompat.fromHtml(
                                        "<b><big>${
                                            SHORT_TIME_FORMAT.format(
                                                plannedTime
                                            )
                                        }</big></b> <big><b>" + (if (mode == Mode.DEPARTURE) trainToShow.toName else trainToShow.fromName) + "</b>" + trackWrapped + "</big>",
                                        HtmlCompat.FROM_HTML_MODE_LEGACY
                                    ), TextView.BufferType.SPANNABLE
                                )
                            }
                            rootView?.setBackgroundResource(R.drawable.delay_item_unknown)
                        }
                    } else {
                        // A recycled row is emptied, so it shows nothing of the train it had.
                        topTextView?.text = ""
                        bottomTextView?.text = ""
                        // Clearing the background removes the delay colour left from the train the
                        // recycled row showed before.
                        rootView?.background = null
                    }
                }
            }
            // When view is null here, the !! throws and the catch returns an empty View.
            return view!!
        } catch(ex: Exception) {
            Log.e(TAG, null, ex)
            return view ?: View(context)
        }
    }

    /**
     * Scans in list order and returns the index of the first train whose departure is at or after
     * now. Trains without a departure are skipped. The result is the next departure only if the
     * list is sorted by time. Returns -1 when no train matches or when an exception is caught.
     */
    fun getFirstTrainWithFutureDeparture():Int {
        try {
            synchronized (trains)
            {
                val now = LocalTime.now()
                // The list size is logged on each search.
                Log.i(TAG, "getFirstTrainWithFutureDeparture items:" + trains.size)
                for (i in 0 until trains.size) {
                    val trainToShow: Train = trains[i]
                    val departure = trainToShow.departure
                    if (departure != null && !departure.isBefore(now)) {
                        return i
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
        return -1
    }

    /**
     * Works the same way as the departure search but compares arrival times, and logs nothing on
     * success.
     */
    fun getFirstTrainWithFutureArrival():Int {
        try {
            synchronized (trains)
            {
                val now = LocalTime.now()
                for (i in 0 until trains.size) {
                    val trainToShow: Train = trains[i]
                    val arrival = trainToShow.arrival
                    if (arrival != null && !arrival.isBefore(now)) {
                        return i
                    }
                }
            }
        } catch(ex: Exception) {
            Log.e(TAG, null, ex)
        }
        return -1
    }

    companion object {
        /**
         * This tag labels every log line written by this adapter.
         */
        const val TAG = "StationDetailListAdapter"
    }
}
