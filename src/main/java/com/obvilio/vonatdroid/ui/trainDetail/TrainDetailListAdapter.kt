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
     * One view type per RowType entry, so ListView keeps headers and time rows in separate recycle
     * pools and never hands a row layout to the header slot.
     */
    override fun getViewTypeCount(): Int {
        return RowType.values().size
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 is always the header, so points[0] is never drawn as a row and the header
        // takes its place.
        if (position == 0) return RowType.HEADER.ordinal
        return RowType.TIME.ordinal
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        try {
            val view: View?
            if (position == 0) {
                view = if (convertView == null) {
                    View.inflate(getContext(), R.layout.train_detail_timetable_header, null)
                } else convertView

                view?.apply {
                    // Get visual elements
                    val t1 = this.findViewById<View>(R.id.tr_head_station) as TextView?
                    val t2 = this.findViewById<View>(R.id.tr_head_plan_arrival) as TextView?
                    val t3 = this.findViewById<View>(R.id.tr_head_plan_departure) as TextView?
                    val t4 = this.findViewById<View>(R.id.tr_head_rec_arrival) as TextView?
                    val t5 = this.findViewById<View>(R.id.tr_head_rec_departure) as TextView?
                    val planHeader = this.findViewById<View>(R.id.tr_head_plan) as TextView?
                    val recHeader = this.findViewById<View>(R.id.tr_head_rec) as TextView?

                    val adapterContext = this@TrainDetailListAdapter.context
                    t1?.text = adapterContext.getString(R.string.station)
                    planHeader?.text = adapterContext.getString(R.string.plan)
                    recHeader?.text = adapterContext.getString(R.string.recorded)
                    t2?.text = adapterContext.getString(R.string.arr)
                    t3?.text = adapterContext.getString(R.string.dep)
                    t4?.text = adapterContext.getString(R.string.arr)
                    t5?.text = adapterContext.getString(R.string.dep)

                    // The recorded header cells use the no-data background.
                    t4?.setBackgroundResource(R.drawable.delay_item_no_data)
                    t5?.setBackgroundResource(R.drawable.delay_item_no_data)
                }

            } else {
                view = if (convertView == null) {
                    View.inflate(getContext(), R.layout.train_detail_timetable_row, null)
                } else convertView

                view?.apply {
                    // Get visual elements
                    val stationView =
                        this.findViewById<View>(R.id.tr_station) as TextView?
                    val planArrivalView =
                        this.findViewById<View>(R.id.tr_plan_arrival) as TextView?
                    val planDepartureView =
                        this.findViewById<View>(R.id.tr_plan_departure) as TextView?
                    val recArrivalView =
                        this.findViewById<View>(R.id.tr_rec_arrival) as TextView?
                    val recDepartureView =
                        this.findViewById<View>(R.id.tr_rec_departure) as TextView?

                    synchronized(points) {
                        // The item is read while holding the points monitor; this only excludes
                        // writers that synchronize on the same list.
                        val pi = points[position]
                        stationView?.text = pi.objectName
                        // Times are minutes after midnight and negative means absent, e.g. 125
                        // shows as 02:05; 1440 or more makes LocalTime.of throw, which the outer
                        // catch logs.
                        if (pi.plannedArrival >= 0) {
                            planArrivalView?.text =
                                LocalTime.of(
                                    pi.plannedArrival / 60,
                                    pi.plannedArrival % 60
                                ).format(SHORT_TIME_FORMAT)
                        } else {
                            // Blanked explicitly because a recycled view may still show the
                            // previous row's time.
                            planArrivalView?.text = ""
                        }
                        if (pi.plannedDeparture >= 0) {
                            planDepartureView?.text =
                                LocalTime.of(
                                    pi.plannedDeparture / 60,
                                    pi.plannedDeparture % 60
                                ).format(SHORT_TIME_FORMAT)
                        } else {
                            planDepartureView?.text = ""
                        }
                        // Arrival cell order: recorded time, then forecast, else the cell shows no
                        // data, which also clears a recycled view.
                        if (pi.recordedArrival >= 0) {
                            setRecordedTimeField(
                                recArrivalView,
                                pi.recordedArrival,
                                pi.arrivalDelayMinutes
                            )
                        } else if (pi.prognosedArrival >= 0) {
                            setPrognosedTimeField(recArrivalView, pi.prognosedArrival)
                        } else {
                            // Passing -1 makes setRecordedTimeField blank the cell with the
                            // no-data background; the delay is not used on that path.
                            setRecordedTimeField(recArrivalView, -1, pi.departureDelayMinutes)
                        }

                        if (pi.recordedDeparture >= 0) {
                            setRecordedTimeField(
                                recDepartureView,
                                pi.recordedDeparture,
                                pi.departureDelayMinutes
                            )
                        } else if (pi.prognosedDeparture >= 0) {
                            setPrognosedTimeField(recDepartureView, pi.prognosedDeparture)
                        } else {
                            setRecordedTimeField(recDepartureView, -1, null)
                        }
                    }
                }
            }
            return view!!
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            // On failure the recycled view is returned as it was, or an empty one if there was none.
            return convertView ?: View(context)
        }
    }

    /**
     * Colour by delay in minutes: over 15, 11 to 15, 6 to 10, 0 to 5, negative for early, null for
     * unknown; e.g. 10 gets delay_item_min_5.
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

    private fun setPrognosedTimeField(tv: TextView?, time: Int) {
        try {
            if (time >= 0) {
                tv?.text =
                    LocalTime.of(time / 60, time % 60).format(SHORT_TIME_FORMAT)
                // Forecasts keep the no-data background so they are never coloured like recorded
                // times.
                tv?.setBackgroundResource(R.drawable.delay_item_no_data)
            } else {
                tv?.text = ""
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    companion object {
        const val TAG = "TrainDetailListAdapter"

        /**
         * Ordinals serve as view type ids, so they must stay below getViewTypeCount.
         */
        enum class RowType {
            HEADER,
            TIME
        }
    }
}
