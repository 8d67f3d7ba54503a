/*
 * Shows one station's departures or arrivals, refreshed on a schedule while the fragment is
 * resumed. Each resume creates a StationDetailDataProvider for the station code in the arguments
 * and runs it at a fixed rate on a one-thread scheduler, with the first run delayed so that runs
 * stay about one period apart across pauses. The provider and the vehicle live data both push
 * results into update, which stores the full train list in allTrains. updateTrains then filters
 * and sorts that list by mode into the trains list that the adapter displays, on the UI thread.
 * The mode and the query times are saved to preferences on pause and read back on resume, and a
 * separate preferences string records which stations are pinned from the menu.
 */
package com.obvilio.vonatdroid.ui.stationDetail

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.SearchView
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.databinding.FragmentStationDetailBinding
import com.obvilio.vonatdroid.infra.Infra
import com.obvilio.vonatdroid.sys.Observer
import com.obvilio.vonatdroid.sys.PINNED_ATTR_KEY
import com.obvilio.vonatdroid.sys.PREF_KEY_PINNED
import com.obvilio.vonatdroid.sys.PREF_KEY_STATION_DETAIL
import com.obvilio.vonatdroid.sys.STATION_DETAIL_LAST_QUERY_END_TIME_ATT_KEY
import com.obvilio.vonatdroid.sys.STATION_DETAIL_LAST_QUERY_TIME_ATT_KEY
import com.obvilio.vonatdroid.sys.STATION_DETAIL_MODE_ATT_KEY
import com.obvilio.vonatdroid.sys.STATION_DETAIL_QUERY_PERIOD_IN_SECS
import com.obvilio.vonatdroid.timetable.Train
import com.obvilio.vonatdroid.ui.map.VehicleLiveData
import com.obvilio.vonatdroid.ui.trainDetail.TrainDetailFragment
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import androidx.fragment.app.Fragment

/**
 * Implements Observer so that both the per-station data provider and the vehicle live data can
 * deliver results through update.
 */
class StationDetailFragment : Fragment(), Observer {

    /**
     * Selects which time a train is filtered and sorted by. The ordinal is stored in preferences,
     * so changing the order of these constants changes the meaning of saved values.
     */
    enum class Mode {
        ARRIVAL,
        DEPARTURE
    }

    companion object {
        const val TAG = "StationDetailFragment"
    }


    /**
     * The adapter is given this list object, so it is only cleared and refilled, never replaced.
     * It is also the lock that guards allTrains.
     */
    private val trains = ArrayList<Train>()

    private var listAdapter: StationDetailListAdapter? = null
    /**
     * A single thread means provider runs never overlap. It is shut down in onDestroy.
     */
    private val queueScheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    /**
     * Handle to the periodic provider run. It is cancelled in onPause and replaced on every
     * resume.
     */
    private var queueFuture :ScheduledFuture<*>? = null
    /**
     * Starts at -1 and is never saved, so the first resume of any fragment instance counts as a
     * new station.
     */
    private var lastPLC = -1
    /**
     * Set when the provider is scheduled. The end time is set when a null update arrives, and
     * together they decide the first delay on the next resume.
     */
    private var lastQueryStartTime: LocalDateTime? = null
    private var lastQueryEndTime: LocalDateTime? = null
    /**
     * Stays null until the first provider result. While it is null the displayed list stays empty
     * and updateTrains leaves the progress bar visible.
     */
    private var allTrains: List<Train>? = null
    private var mode = Mode.DEPARTURE

    private lateinit var binding :FragmentStationDetailBinding

    /**
     * Opens the train detail screen for the tapped row. The title is the route number, or the
     * train category when that is empty, then a space and the train number; route "X" with number
     * "12" gives "X 12".
     */
    private val itemClickListener: AdapterView.OnItemClickListener = object: AdapterView.OnItemClickListener
    {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                try {
                    val item = parent?.getItemAtPosition(position)
                    // Throws if the row item is not a Train; the catch below logs it and no
                    // navigation happens.
                    val train = item as Train
                    val titleText = StringBuilder()
                    if (train.routeNo.isNotEmpty())
                        titleText.append(train.routeNo)
                    else
                        titleText.append(train.trainCat)
                    titleText.append(" ")
                    titleText.append(train.trainNumber)
                    val now = LocalTime.now()
                    // Compares only the time of day, so the date plays no part. A train with no
                    // departure always gets false.
                    val canUseArchive =  train.departure != null && train.departure!!.isBefore(now)
                    findNavController().navigate(
                        R.id.action_navigation_station_detail_to_navigation_train_detail, bundleOf(
                            TrainDetailFragment.ARG_SEARCH_CODE to train.searchCode,
                            TrainDetailFragment.ARG_JE_ID to train.jeId,
                            TrainDetailFragment.ARG_TRAIN_NUMBER to train.trainNumber,
                            TrainDetailFragment.ARG_TRAIN_CAT to train.trainCat,
                            TrainDetailFragment.ARG_DELAY_REASON to train.delayReason,
                            TrainDetailFragment.ARG_HAVARIA to train.havaria,
                            TrainDetailFragment.ARG_ROUTE_NO to train.routeNo,
                            TrainDetailFragment.ARG_CAN_USE_ARCHIVE to canUseArchive,
                            "title" to titleText.toString()
                        )
                    )
                } catch (ex :Exception)
                {
                    Log.e(TAG, null, ex)
                }
            }
    }

    /**
     * Stores the mode, tells the adapter, sets the header label and re-filters. The scroll flags
     * are left alone, so returning to a mode that has already jumped keeps its scroll position.
     */
    private fun setMode(newMode: Mode)
    {
        try {
            mode = newMode
            listAdapter?.setDisplayMode(mode)
            if (mode==Mode.ARRIVAL)
            {
                binding.stationDetailMode.text = getString(R.string.arrivalsAllCaps)
            }
            else
            {
                binding.stationDetailMode.text = getString(R.string.departuresAllCaps)
            }

            updateTrains()
        } catch (ex :Exception)
        {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * One flag per mode, so the jump to the current time happens once per mode for each station.
     * Both are reset only when onResume sees a different station.
     */
    private var departureScrolled = AtomicBoolean(false)
    private var arrivalScrolled = AtomicBoolean(false)

    /**
     * Asks the adapter for the first train whose departure or arrival, depending on mode, is still
     * ahead, and puts that row at the top. Returns false for a negative index or on any exception,
     * such as a null adapter, so updateTrains tries again on the next update.
     */
    private fun jumpToCurrentTime() :Boolean
    {
        try {
            val index = if (mode == Mode.DEPARTURE) listAdapter!!.getFirstTrainWithFutureDeparture() else
                listAdapter!!.getFirstTrainWithFutureArrival()
            if (index >= 0) {
                Log.i(TAG, "jumping to item:" + index)
                binding.stationDetailListView.setSelectionFromTop(
                    index,
                    0
                )
                return true
            }
        }catch (ex :Exception)
        {
            Log.e(TAG,null, ex)
        }
        return false
    }

    /**
     * Hides the activity-wide progress bar. If the activity is null or not a MainActivity, the
     * cast throws and the error is only logged.
     */
    fun hideProgress()
    {
        try {
             (activity as MainActivity).binding.globalProgressBar.visibility = View.GONE
        } catch (e :Exception)
        {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Runs its work on the UI thread. The list is rebuilt under the trains lock, then
     * notifyDataSetChanged runs outside the lock, then the progress and scroll step runs under the
     * lock again.
     */
    private fun updateTrains()
    {
        try {
            val ma = activity as MainActivity
            // The adapter holds this same list object, so it is cleared and refilled in place
            // rather than replaced. Provider updates arrive off the UI thread, so this happens on
            // the UI thread, where the list view reads the list.
            ma.runOnUiThread{ try {
                synchronized(trains) {
                    trains.clear()
                    // With allTrains still null the list ends up empty; with a list, departure
                    // mode keeps only trains that have a departure, sorted by departure time.
                    if (allTrains != null) {
                        if (mode == Mode.DEPARTURE) {
                            trains.addAll(allTrains!!.filter { it.hasDeparture() }
                                .sortedBy { it.departure })

                        } else {
                            trains.addAll(allTrains!!.filter { it.hasArrival() }.sortedBy { it.arrival })
                        }
                    }
                    Log.i(TAG, "updateTrains:" + trains.size)
                }
                // Must come after the refill so the list view reads the new size and order.
                listAdapter?.notifyDataSetChanged()
                synchronized(trains) {
                    if (allTrains != null) {
                        // Any result, even an empty one, hides the progress bar.
                        hideProgress()
                        if (mode == Mode.DEPARTURE) {
                            // If no future train is found the flag stays false, so a later update
                            // with more data can still jump.
                            if (!departureScrolled.get()) {
                                if (jumpToCurrentTime())
                                    departureScrolled.set(true)
                            }
                        } else {
                            if (!arrivalScrolled.get()) {
                                if (jumpToCurrentTime())
                                    arrivalScrolled.set(true)
                            }
                        }
                    }
                }
            }catch ( ex2 :Exception)
            {
                Log.i(TAG,null, ex2)
            }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Writes the mode ordinal and both query times. Each time is a local wall-clock value encoded
     * as epoch seconds with a UTC offset, and restoreSettings decodes it the same way, so the
     * wall-clock value round-trips unchanged; -1 means no value.
     */
    private fun storeSettings()
    {
        try {
            val preferences = activity?.getSharedPreferences(
                PREF_KEY_STATION_DETAIL,
                Context.MODE_PRIVATE
            )
            if (preferences != null) {
                val prefEditor = preferences.edit()
                prefEditor.putInt(STATION_DETAIL_MODE_ATT_KEY, mode.ordinal)
                val lastQueryStartTime = this.lastQueryStartTime
                val lastQueryEndTime = this.lastQueryEndTime
                if (lastQueryStartTime != null) {
                    prefEditor.putLong(
                        STATION_DETAIL_LAST_QUERY_TIME_ATT_KEY,
                        lastQueryStartTime!!.toEpochSecond(ZoneOffset.UTC)
                    )
                } else
                    prefEditor.putLong(STATION_DETAIL_LAST_QUERY_TIME_ATT_KEY, -1)
                if (lastQueryEndTime != null) {
                    prefEditor.putLong(
                        STATION_DETAIL_LAST_QUERY_END_TIME_ATT_KEY,
                        lastQueryEndTime!!.toEpochSecond(ZoneOffset.UTC)
                    )
                } else
                    prefEditor.putLong(STATION_DETAIL_LAST_QUERY_END_TIME_ATT_KEY, -1)

                // apply writes to disk in the background, so onPause is not blocked.
                prefEditor.apply()
            }
        }catch (ex :Exception)
        {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Reads back what storeSettings wrote. setMode runs first and triggers updateTrains; an
     * ordinal outside the enum range throws there, and then the query times below are not
     * reloaded.
     */
    private fun restoreSettings()
    {
        try {
            val preferences = activity?.getSharedPreferences(
                PREF_KEY_STATION_DETAIL,
                Context.MODE_PRIVATE
            )
            if (preferences != null) {
                val modeOrdinal = preferences.getInt(STATION_DETAIL_MODE_ATT_KEY, -1)
                if (modeOrdinal < 0)
                    setMode(Mode.DEPARTURE)
                else
                    setMode(Mode.values()[modeOrdinal])
                val tmpLastQueryStartTime = preferences.getLong(STATION_DETAIL_LAST_QUERY_TIME_ATT_KEY, -1)
                val tmpLastQueryEndTime = preferences.getLong(STATION_DETAIL_LAST_QUERY_END_TIME_ATT_KEY, -1)
                lastQueryStartTime = null
                lastQueryEndTime = null
                // A stored -1 or any other negative value leaves the time null, which skips the
                // delay calculation in onResume.
                if (tmpLastQueryStartTime >= 0) {
                    lastQueryStartTime =
                        LocalDateTime.ofEpochSecond(tmpLastQueryStartTime, 0, ZoneOffset.UTC)
                }
                if (tmpLastQueryEndTime >= 0) {
                    lastQueryEndTime =
                        LocalDateTime.ofEpochSecond(tmpLastQueryEndTime, 0, ZoneOffset.UTC)
                }
            }
        }
        catch (ex :Exception)
        {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so plc is null only when the fragment has no
     * arguments at all.
     */
    private fun togglePinnedState()
    {
        try {
            val plc = arguments?.getInt("PLC")
            if (plc != null) {
                val preferences = activity?.getSharedPreferences(
                    PREF_KEY_PINNED,
                    Context.MODE_PRIVATE
                )
                if (preferences != null) {
                    val prefEditor = preferences.edit()
                    // Pinned stations are kept as pipe-terminated codes, e.g. "5|17|". Toggling
                    // removes this station's whole entry if it is present and appends it
                    // otherwise. With no stored key, the list becomes just this station.
                    var stationsStr = plc.toString() + "|"
                    if (preferences.contains(PINNED_ATTR_KEY)) {
                        val currentPinnedStations = preferences.getString(PINNED_ATTR_KEY, "")
                        Log.i(TAG, "vonatdroid_ng_pinned:" + currentPinnedStations)
                        if (currentPinnedStations != null) {
                            // The leading pipe makes the match exact. For stored "5|17|" and
                            // station 17, "|5|17|" contains "|17|" and becomes "|5|", then "5|".
                            // For stored "17|" and station 7, "|17|" has no "|7|", so the result
                            // is "17|7|".
                            if (("|" + currentPinnedStations).contains("|" + stationsStr))
                                stationsStr = ("|" + currentPinnedStations).replace("|" + stationsStr, "|").substring(1)
                            else
                                stationsStr = currentPinnedStations + stationsStr
                        }
                    }
                    prefEditor.putString(PINNED_ATTR_KEY, stationsStr)
                    prefEditor.apply()
                }
            }
        }catch (ex :Exception)
        {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Splitting "5|17|" gives "5", "17" and an empty last part; only a whole part equal to the
     * code counts, so station 7 does not match 17.
     */
    private fun getPinnedState() :Boolean
    {
        try {
            val preferences =
                activity?.getSharedPreferences(
                    PREF_KEY_PINNED,
                    Context.MODE_PRIVATE
                )
            if (preferences != null) {
                if (preferences.contains(PINNED_ATTR_KEY)) {
                    val pinnedStations = preferences.getString(PINNED_ATTR_KEY, "")
                    if (pinnedStations != null && pinnedStations.isNotEmpty()) {
                        val plc = arguments?.getInt("PLC")
                        if (plc != null) {
                            val stations = pinnedStations.split("|")
                            for (station in stations) {
                                if (station == plc.toString())
                                    return true
                            }
                        }
                    }
                }
            }
        }catch (ex :Exception)
        {
            Log.e(TAG, null, ex)
        }
        return false
    }

    /**
     * Registered in onViewCreated against the view lifecycle at RESUMED, so the menu is present
     * only while the view is resumed.
     */
    private val menuProvider = object: MenuProvider
    {
        // Null until onCreateMenu finds the item; until then updatePinnedIcon does nothing.
        private var pinnedMenuItem: MenuItem? = null

        private fun updatePinnedIcon()
        {
            try {
                if (getPinnedState()) {
                    pinnedMenuItem?.setIcon(R.drawable.icon_pinned)
                } else
                    pinnedMenuItem?.setIcon(R.drawable.icon_not_pinned)
            } catch (ex :Exception)
            {
                Log.e(TAG, null, ex)
            }
        }

        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            try {
                menuInflater.inflate(R.menu.station_detail, menu)
                val ctx = context
                if (ctx != null) {
                    pinnedMenuItem = menu.findItem(R.id.station_detail_fav)
                    updatePinnedIcon()

                }
            } catch (ex :Exception)
            {
                Log.e(TAG, null, ex)
            }
        }

        override fun onMenuItemSelected(menuItem: MenuItem) :Boolean {
            return when (menuItem.itemId) {
                // Jumps directly and does not set the per-mode scroll flags.
                R.id.station_detail_now -> {
                    jumpToCurrentTime()
                    true
                }
                R.id.station_detail_fav -> {
                    // apply updates the in-memory preferences at once, so the re-read in
                    // updatePinnedIcon already sees the toggled value.
                    togglePinnedState()
                    updatePinnedIcon()
                    true
                }
                R.id.station_detail_departures -> {
                    setMode(Mode.DEPARTURE)
                    true
                }
                R.id.station_detail_arrivals -> {
                    setMode(Mode.ARRIVAL)
                    true
                }
                else -> false
            }
        }

        private val searchCloseListener = object: SearchView.OnCloseListener{
            override fun onClose(): Boolean {
                return true
            }
        }
    }

    /**
     * The adapter wraps the shared trains list and the activity's vehicle live data. Inflation
     * sits outside the try, so a failure there propagates, while adapter setup errors are only
     * logged.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentStationDetailBinding.inflate(inflater, container, false)
        val view = binding.root

        try {
            val ma = activity as MainActivity
            listAdapter = StationDetailListAdapter(requireContext(),
                R.layout.stations_nearby_row, trains, ma.vehicleLiveData
            )
            binding.stationDetailListView.onItemClickListener = itemClickListener
            binding.stationDetailListView.adapter = listAdapter
        }catch (ex:Exception)
        {
            Log.e(TAG,null,ex)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            activity?.addMenuProvider(
                menuProvider,
                viewLifecycleOwner, Lifecycle.State.RESUMED
            )
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Settings are saved before the schedule is cancelled. cancel(true) may interrupt a provider
     * run that is in progress.
     */
    override fun onPause() {
        try {
            super.onPause()
            storeSettings()
            queueFuture?.cancel(true)
            hideProgress()
            val ma = activity as MainActivity
            //first stop providers then remove observers
            ma.stopVehicleDataProvider()
            ma.vehicleLiveData.removeObserver(this)
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    override fun onDestroy() {
        try {
            super.onDestroy()
            // Ends the scheduler's worker thread once no resume can follow.
            queueScheduler.shutdownNow()
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Shows the progress bar, which the first result or a null update hides. The vehicle provider
     * is started and this fragment is registered with the vehicle data before the station schedule
     * begins.
     */
    override fun onResume() {
        try {
            super.onResume()
            val ma = activity as MainActivity
            ma.binding.globalProgressBar.visibility = View.VISIBLE
            ma.vehicleLiveData.restoreVehicles()
            ma.startVehicleDataProvider(60)
            ma.vehicleLiveData.addObserver(this)
            val plc :Int? = arguments?.getInt("PLC")
            if (plc != null) {
                // The saved mode and times are loaded first. For a different station they are then
                // overridden: departure mode, both scroll flags cleared and no start time, which
                // skips the delay calculation so the first query runs immediately.
                restoreSettings()
                if (plc != lastPLC) {
                    setMode(Mode.DEPARTURE)
                    arrivalScrolled.set(false)
                    departureScrolled.set(false)
                    lastPLC = plc
                    lastQueryStartTime = null
                }
                binding.stationName.text = Infra.getPublicName(plc)
                // A new provider is created on every resume and reports to this fragment's update.
                val dataProvider = StationDetailDataProvider(plc)
                dataProvider.addObserver(this)
                var initialDelay :Long = 0
                // Only applies when the last query finished after it started. With a period of 60
                // seconds and an end 45 seconds ago the delay is 15; an end 90 seconds ago gives
                // -30, which is clamped to 0.
                if (lastQueryStartTime != null && lastQueryEndTime != null
                    && lastQueryEndTime!! >= lastQueryStartTime) {
                    val sinceLastQuery = LocalDateTime.now()
                        .toEpochSecond(ZoneOffset.UTC) - lastQueryEndTime!!.toEpochSecond(
                        ZoneOffset.UTC)
                    initialDelay =  STATION_DETAIL_QUERY_PERIOD_IN_SECS - sinceLastQuery
                    if (initialDelay < 0)
                        initialDelay = 0
                }
                // Records when the run was scheduled, not when it actually starts.
                lastQueryStartTime = LocalDateTime.now()

                Log.i("MainActivity", "starting station detail provider with delay " + initialDelay)
                // Under fixed-rate scheduling, an exception thrown by a run stops all later runs
                // of this future.
                queueFuture = queueScheduler.scheduleAtFixedRate(dataProvider,
                    initialDelay, STATION_DETAIL_QUERY_PERIOD_IN_SECS,
                    TimeUnit.SECONDS)
            }
        }catch (ex: Exception)
        {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * May be called off the UI thread. A null value records lastQueryEndTime for the next delay
     * calculation and hides progress. A list with at least one Train replaces allTrains; any other
     * list, including an empty one, becomes an empty result that still counts as data. Vehicle
     * data changes nothing here but still triggers updateTrains, which redraws the rows. Updates
     * arriving while the fragment is detached are ignored.
     */
    override fun update(data: Any?) {
        try {
            if (data == null) {
                if (activity != null) {
                    val ma = activity as MainActivity
                    ma.hideProgress()
                    lastQueryEndTime = LocalDateTime.now()
                }
            } else {
                if (activity != null) {
                    synchronized(trains) {
                        if (data is List<*>) {
                            if (data.any {it is Train})
                            {
                                // The cast is unchecked, so the list is kept as received even if
                                // it also holds elements that are not trains.
                                allTrains =  data as MutableList<Train>
                            } else
                            {
                                allTrains = ArrayList()
                            }
                        } else if (data is VehicleLiveData) {
                        }
                    }
                    updateTrains()
                }
            }
        } catch (ex :Exception)
        {
            Log.e(TAG, null, ex)
        }
    }
}
