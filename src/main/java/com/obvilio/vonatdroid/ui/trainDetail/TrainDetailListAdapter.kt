/*
 * Renders a train's timetable as a list: the first position is a header row of column labels, and
 * every other position is a row with the station, planned arrival/departure and the recorded or
 * forecast arrival/departure of the point at that index. getItemViewType and getViewTypeCount keep
 * the two layouts in separate recycling pools, so getView can reuse convertView without checking
 * its layout. Times are whole minutes since midnight, turned into clock text with
 * SHORT_TIME_FORMAT. The two private helpers fill the recorded columns and pick a background from
 * the delay. Errors are logged rather than thrown.
 */
package com.obvilio.vonatdroid.ui.trainDetail

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.sys.SHORT_TIME_FORMAT
import com.obvilio.vonatdroid.timetable.TrainPoint
import com.obvilio.vonatdroid.ui.map.VehicleLiveDataProvider
import java.time.LocalTime

class TrainDetailListAdapter(
    private val context: Context,
    private val resource: Int,
    private val points: List<TrainPoint>,
    private val vehicleLiveDataProvider: VehicleLiveDataProvider
) : ArrayAdapter<TrainPoint>(context, resource, points) {

    /**
     * Two view types, one per RowType value; every value returned by getItemViewType must be below
     * this count.
     */
    override fun getViewTypeCount(): Int {
        return RowType.values().size
    }

    /**
     * Position 0 maps to ordinal 0 (header) and every other position to ordinal 1, so a recycled
     * header is only offered back for position 0.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return RowType.HEADER.ordinal
        return RowType.TIME.ordinal
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        try {
            val view: View?
            if (position == 0) {
                // The list only recycles a view of the same type, so a non-null convertView here
                // is already a header layout.
                view = if (convertView == null) {
                    View.inflate(getContext(), R.layout.train_detail_timetable_header, null)
                } else convertView

                view?.apply {
                    // Get visual elements
                    val stationHeader = this.findViewById<TextView?>(R.id.tr_head_station)
                    val planArrivalHeader = this.findViewById<TextView?>(R.id.tr_head_plan_arrival)
                    val planDepartureHeader = this.findViewById<TextView?>(R.id.tr_head_plan_departure)
                    val recArrivalHeader = this.findViewById<TextView?>(R.id.tr_head_rec_arrival)
                    val recDepartureHeader = this.findViewById<TextView?>(R.id.tr_head_rec_departure)
                    val planHeader = this.findViewById<TextView?>(R.id.tr_head_plan)
                    val recHeader = this.findViewById<TextView?>(R.id.tr_head_rec)

                    val adapterContext = this@TrainDetailListAdapter.context
                    stationHeader?.text = adapterContext.getString(R.string.station)
                    planHeader?.text = adapterContext.getString(R.string.plan)
                    recHeader?.text = adapterContext.getString(R.string.recorded)
                    planArrivalHeader?.text = adapterContext.getString(R.string.arr)
                    planDepartureHeader?.text = adapterContext.getString(R.string.dep)
                    recArrivalHeader?.text = adapterContext.getString(R.string.arr)
                    recDepartureHeader?.text = adapterContext.getString(R.string.dep)

                    // The recorded column headers use the no-data background, the same one the
                    // recorded cells get when they have no time.
                    recArrivalHeader?.setBackgroundResource(R.drawable.delay_item_no_data)
                    recDepartureHeader?.setBackgroundResource(R.drawable.delay_item_no_data)
                }

            } else {
                view = if (convertView == null) {
                    View.inflate(getContext(), R.layout.train_detail_timetable_row, null)
                } else convertView

                view?.apply {
                    // Get visual elements
                    val stationView =
                        this.findViewById<TextView?>(R.id.tr_station)
                    val planArrivalView =
                        this.findViewById<TextView?>(R.id.tr_plan_arrival)
                    val planDepartureView =
                        this.findViewById<TextView?>(R.id.tr_plan_departure)
                    val recArrivalView =
                        this.findViewById<TextView?>(R.id.tr_rec_arrival)
                    val recDepartureView =
                        this.findViewById<TextView?>(R.id.tr_rec_departure)

                    // The list's monitor is held while the point is read and written to the views,
                    // so this only excludes other code that also synchronizes on the same list.
                    synchronized(points) {
                        val point = points[position]
                        stationView?.text = point.objectName
                        // A negative value means there is no planned time. Otherwise minutes are
                        // split into hour and minute, e.g. 545 gives 9:05; 1440 or more gives hour
                        // 24+, which LocalTime.of rejects, and the outer catch handles that.
                        if (point.plannedArrival >= 0) {
                            planArrivalView?.text =
                                LocalTime.of(
                                    point.plannedArrival / 60,
                                    point.plannedArrival % 60
                                ).format(SHORT_TIME_FORMAT)
                        } else {
                            // The cell is cleared explicitly, because a recycled row may still
                            // show the previous point's time.
                            planArrivalView?.text = ""
                        }
                        if (point.plannedDeparture >= 0) {
                            planDepartureView?.text =
                                LocalTime.of(
                                    point.plannedDeparture / 60,
                                    point.plannedDeparture % 60
                                ).format(SHORT_TIME_FORMAT)
                        } else {
                            planDepartureView?.text = ""
                        }
                        // Arrival cell order: recorded time, then forecast, else the cell shows no
                        // data, which also clears a recycled view.
                        if (point.recordedArrival >= 0) {
                            setRecordedTimeField(
                                recArrivalView,
                                point.recordedArrival,
                                point.arrivalDelayMinutes
                            )
                        } else if (point.prognosedArrival >= 0) {
                            setPrognosedTimeField(recArrivalView, point.prognosedArrival)
                        } else {
                            // With time -1 the helper ignores the delay argument and only clears
                            // the text and sets the no-data background.
                            setRecordedTimeField(recArrivalView, -1, point.departureDelayMinutes)
                        }

                        if (point.recordedDeparture >= 0) {
                            setRecordedTimeField(
                                recDepartureView,
                                point.recordedDeparture,
                                point.departureDelayMinutes
                            )
                        } else if (point.prognosedDeparture >= 0) {
                            setPrognosedTimeField(recDepartureView, point.prognosedDeparture)
                        } else {
                            setRecordedTimeField(recDepartureView, -1, null)
                        }
                    }
                }
            }
            // View.inflate does not return null, so this only fails if a caught exception left the
            // view unset.
            return view!!
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            // On failure the recycled view is returned as it was, or an empty one if there was none.
            return convertView ?: View(context)
        }
    }

    /**
     * Writes a recorded time and colours the cell by delay: above 15 → min_15, 11–15 → min_10,
     * 6–10 → min_5, 0–5 → on time, negative → earlier, null → unknown. For example, a delay of 10
     * gets min_5. A negative time clears the cell instead.
     */
    private fun setRecordedTimeField(tv: TextView?, time: Int, delay: Int?) {
        try {
            if (time >= 0) {
                tv?.text =
                    LocalTime.of(time / 60, time % 60).format(SHORT_TIME_FORMAT)
                if (delay != null) {
                    if (delay > 15) {
                        tv?.setBackgroundResource(R.drawable.delay_item_min_15)
                    } else if (delay > 10) {
                        tv?.setBackgroundResource(R.drawable.delay_item_min_10)
                    } else if (delay >= 6) {
                        tv?.setBackgroundResource(R.drawable.delay_item_min_5)
                    } else if (delay >= 0) {
                        tv?.setBackgroundResource(R.drawable.delay_item_on_time)
                    } else {
                        tv?.setBackgroundResource(R.drawable.delay_item_earlier)
                    }
                } else {
                    tv?.setBackgroundResource(R.drawable.delay_item_unknown)
                }
            } else {
                tv?.text = ""
                tv?.setBackgroundResource(R.drawable.delay_item_no_data)
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Forecast times get the no-data background, because no delay colour applies to them. For a
     * negative time only the text is cleared and the background stays as it was; the callers pass
     * only non-negative values.
     */
    private fun setPrognosedTimeField(tv: TextView?, time: Int) {
        try {
            if (time >= 0) {
                tv?.text =
                    LocalTime.of(time / 60, time % 60).format(SHORT_TIME_FORMAT)
                tv?.setBackgroundResource(R.drawable.delay_item_no_data)
            } else {
                tv?.text = ""
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    companion object {
        /**
         * Log tag used by every catch block in the adapter.
         */
        const val TAG = "TrainDetailListAdapter"

        /**
         * The ordinals serve as the adapter's view type ids: HEADER is 0 and TIME is 1.
         */
        enum class RowType {
            HEADER,
            TIME
        }
    }
}
