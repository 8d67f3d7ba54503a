/*
 * Shows a train's timetable as a list of stops and lets the user open a station's detail screen or
 * the map. On every resume it reads the navigation arguments, fills in the vehicle title, the
 * delay text and the incident text, and schedules a TrainDetailDataProvider on a single-thread
 * scheduler with this fragment as its observer. The lists passed to update replace the contents of
 * the points list, which the adapter also holds, so refreshing the adapter and the map menu item
 * shows the new rows. Pause cancels the periodic job, and destroy shuts the scheduler down.
 */
package com.obvilio.vonatdroid.ui.trainDetail

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.databinding.FragmentTrainDetailBinding
import com.obvilio.vonatdroid.infra.Infra
import com.obvilio.vonatdroid.sys.Observer
import com.obvilio.vonatdroid.timetable.TrainPoint
import com.obvilio.vonatdroid.ui.map.MapFragment
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Acts as the observer of the data provider and owns the list, the menu and the background
 * scheduler for one train.
 */
class TrainDetailFragment : Fragment(), Observer {

    /**
     * Assigned in onCreateView, before any resume touches the views.
     */
    private lateinit var binding: FragmentTrainDetailBinding

    /**
     * Built over the same points instance, so changes made in place to points appear after
     * notifyDataSetChanged.
     */
    private var listAdapter: TrainDetailListAdapter? = null

    /**
     * Re-read from the arguments on every resume and sent to the map screen when the navigate item
     * is chosen.
     */
    var trainNumber: String? = null
    /**
     * Kept from onCreateMenu so update can re-check the map item after new data arrives; while
     * null, only onPrepareMenu updates it.
     */
    var mainMenu:Menu? = null

    companion object {
        const val TAG = "TrainDetailFragment"
        const val PREF_KEY = "vonatdroid_ng_train_detail"

        /**
         * Keys of the fragment arguments read in onResume.
         */
        const val ARG_SEARCH_CODE = "trainSearchCode"
        const val ARG_TRAIN_NUMBER = "trainNumber"
        const val ARG_TRAIN_CAT = "trainCat"
        const val ARG_ROUTE_NO = "routeNo"
        const val ARG_JE_ID = "jeId"
        const val ARG_CAN_USE_ARCHIVE = "canUseArchive"
        const val ARG_DELAY_REASON = "delayReason"
        const val ARG_HAVARIA = "havaria"
    }


    /**
     * Enables or disables the map item from the current points. With an empty list the item keeps
     * its previous state. Example: the last stop has arrival and departure -1 and one earlier stop
     * has departure 0 or more, so the item is enabled; once the last stop has an arrival of 0 or
     * more, it is disabled.
     */
    fun updateNavButton(menu: Menu) {
        try {
            Log.i(TAG, "preparing menu")

            val item = menu.findItem(R.id.train_detail_navigate);
            if(points.isNotEmpty()) {

                // the map is only useful while the train has departed somewhere but not yet reached its last stop
                val allowedToShowMapButton = ((points.last().recordedArrival < 0) && (points.last().recordedDeparture < 0) && points.any { p -> (p.recordedDeparture >= 0) })
                Log.i(TAG, "map icon allowed:" + allowedToShowMapButton)
                item?.isEnabled = allowedToShowMapButton
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }


    /**
     * Menu callbacks registered in onViewCreated.
     */
    private val menuProvider = object : MenuProvider {

        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            try {
                menuInflater.inflate(R.menu.train_detail, menu);

                mainMenu = menu;
            } catch (ex: Exception) {
                Log.e(TAG, null, ex)
            }
        }

        // Runs whenever the menu is prepared, so the map item follows the latest points even
        // before update calls updateNavButton.
        override fun onPrepareMenu(menu: Menu) {
            try {
                super.onPrepareMenu(menu);
                updateNavButton(menu)
            } catch (ex: Exception) {
                Log.e(TAG, null, ex)
            }
        }

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            try {
                // Returns true only when navigation to the map succeeded; other items and failed
                // navigation give false.
                return when (menuItem.itemId) {
                    R.id.train_detail_navigate -> {
                        try {
                            findNavController().navigate(R.id.action_navigation_train_detail_to_navigation_map2, bundleOf(MapFragment.ARG_TRAIN_NO to trainNumber))
                            true
                        } catch (ex: Exception) {
                            Log.e(TAG, null, ex)
                            false;
                        }
                    }
                    else -> false
                }
            } catch (ex: Exception) {
                Log.e(TAG, null, ex)
            }
            return false
        }
    }

    /**
     * Handle of the periodic provider job, replaced on each resume and cancelled on pause.
     */
    private var queueFuture: ScheduledFuture<*>? = null

    /**
     * Has a single worker thread, so runs of the provider never overlap.
     */
    private val queueScheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

    /**
     * After the first data arrives, index 0 holds the header placeholder and the stops follow from
     * index 1.
     */
    private val points = ArrayList<TrainPoint>()

    private val itemClickListener: AdapterView.OnItemClickListener =
        object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the header placeholder row, so it is not a stop and is ignored.
                if(position > 0) {
                    try {
                        val point = parent?.getItemAtPosition(position) as TrainPoint;


                        // Only stops whose plc is a key of Infra.macroObjects open the station
                        // detail screen, which is passed the plc and the stop name; taps on other
                        // stops do nothing.
                        if (Infra.macroObjects.containsKey(point.plc)) {
                            findNavController().navigate(
                                R.id.action_navigation_train_detail_to_navigation_station_detail,
                                bundleOf("PLC" to point.plc, "title" to point.objectName)
                            )

                        }
                    } catch (ex: Exception) {
                        Log.e("StationsNearbyFragment", null, ex)
                    }
                }
            }
        }


    /**
     * Runs on the scheduler thread, so the list is changed under its lock and the adapter is
     * notified, both on the UI thread.
     */
    override fun update(data: Any?) {
        try {

            // Payloads that are not lists are ignored. An empty list keeps the old rows and leaves
            // the progress bar visible.
            if(data is List<*>) {
                val newPoints = data as List<TrainPoint>

                if(newPoints.isNotEmpty()) {
                    activity?.let { a ->
                        a.runOnUiThread {
                            try {
                                // Changed on the UI thread, where the list view reads it.
                                synchronized(points) {
                                    points.clear();
                                    // placeholder row for the list header
                                    points.add(TrainPoint(-1, null, -1, -1, -1, -1, -1, -1))
                                    points.addAll(newPoints)
                                }
                                listAdapter?.notifyDataSetChanged()
                                (a as MainActivity).binding.globalProgressBar.visibility = View.GONE;

                                // Re-checks the map item against the new stops once the menu
                                // exists.
                                mainMenu?.let { updateNavButton(it) }
                            } catch (ex: Exception) {
                                Log.i("TrackWorksFragment", null, ex)
                            }

                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentTrainDetailBinding.inflate(inflater, container, false)
        val root: View = binding.root

        try {
            // Assumes the host is MainActivity; if the cast fails the error is logged and the view
            // is returned without an adapter.
            val mainActivity = activity as MainActivity
            listAdapter = TrainDetailListAdapter(
                requireContext(),
                R.layout.train_detail_timetable_row,
                points, mainActivity.vehicleLiveData
            )

            binding.trainDetailListView.adapter = listAdapter;


            binding.trainDetailListView.onItemClickListener = itemClickListener

        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }


        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)

            // Bound to the view lifecycle and to RESUMED, so the menu shows only while the view is
            // resumed and is removed when the view is destroyed.
            activity?.addMenuProvider(menuProvider, viewLifecycleOwner, Lifecycle.State.RESUMED);
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    override fun onPause() {
        try {
            super.onPause()
            storeSettings()

            // Passing true interrupts a provider run that is in progress; the next resume
            // schedules a new job.
            queueFuture?.cancel(true);
        } catch(ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    override fun onDestroy() {
        try {
            super.onDestroy()
            // Ends the scheduler's worker thread once no resume can follow.
            queueScheduler.shutdownNow()
        } catch(ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    override fun onResume() {
        try {
            super.onResume()

            val mainActivity = activity as MainActivity
            // Stays visible until update delivers a non-empty list.
            mainActivity.binding.globalProgressBar.visibility = View.VISIBLE;


            val trainSearchCode = arguments?.getString(ARG_SEARCH_CODE);
            trainNumber = arguments?.getString(ARG_TRAIN_NUMBER);
            val trainCat = arguments?.getString(ARG_TRAIN_CAT);
            val routeNo = arguments?.getString(ARG_ROUTE_NO);
            val jeId = arguments?.getString(ARG_JE_ID);
            // getBoolean returns false for a missing key, so canUseArchive is null only when there
            // are no arguments at all; in that case archive use is false.
            val canUseArchive = arguments?.getBoolean(ARG_CAN_USE_ARCHIVE);
            val delayReason = arguments?.getString(ARG_DELAY_REASON);
            val havaria = arguments?.getString(ARG_HAVARIA);



            val vehicle = trainNumber?.let { trainNo-> if(canUseArchive == null) mainActivity.vehicleLiveData.getVehicle(trainNo, false) else mainActivity.vehicleLiveData.getVehicle(trainNo, canUseArchive); }

            var infoText = "";
            vehicle?.let{mappedVehicle->
                if(infoText.isNotEmpty()) {
                    infoText += " ";
                }
                // Both the type and the serial number are needed. If either is missing, return@let
                // leaves the text empty and the title is hidden.
                if(mappedVehicle.typeNo != null && mappedVehicle.serialNo != null) {
                    // For example, a type "A" and serial "7" with name "B" give "A 7, B"; without
                    // a name the text is just "A 7".
                    infoText += vehicle.typeNo + " " + vehicle.serialNo
                } else {
                    return@let
                }

                mappedVehicle.name?.let { vehicleName->
                    infoText += ", " + vehicleName
                }
            }

            if(infoText.isNotBlank()) {
                binding.trainDetailTitle.visibility = View.VISIBLE
                binding.trainDetailTitle.text = infoText
            } else {
                binding.trainDetailTitle.visibility = View.GONE
                binding.trainDetailTitle.text = ""
            }

            delayReason?.let { delayReasonText->

                val idx = delayReasonText.indexOf("késés:");
                // The text is shown only if it goes more than 10 characters past the start of the
                // label. With the label at index 0, the text must have at least 11 characters. If
                // the label is missing, idx is -1, so any text longer than 9 characters is shown.
                if(delayReasonText.length > (idx + 10)) {
                    binding.delayReasons.visibility = View.VISIBLE
                    binding.delayReasons.text = delayReasonText
                } else {
                    binding.delayReasons.visibility = View.GONE
                }



            } ?: run {
                binding.delayReasons.visibility = View.GONE
            };



            havaria?.let { havariaText->
                if(havariaText.isNotEmpty()) {
                    binding.havariaInfos.visibility = View.VISIBLE
                    // Each "$" separates entries, and each is replaced by a tab and a line break
                    // so the entries show on separate lines.
                    binding.havariaInfos.text = havariaText.replace("$", "\t\n")
                } else {
                    binding.havariaInfos.visibility = View.GONE
                }
            } ?: run {
                binding.havariaInfos.visibility = View.GONE
            };

            // Without a jeId no provider is scheduled, and the list keeps whatever rows it already
            // has.
            jeId?.let {
                val dataProvider = TrainDetailDataProvider(trainSearchCode, it);
                dataProvider.addObserver(this);
                // The first run starts at once and then repeats every 30,000 ms (30 seconds) until
                // the job is cancelled on pause.
                queueFuture = queueScheduler.scheduleAtFixedRate(dataProvider, 0, 30 * 1000, TimeUnit.MILLISECONDS)
            }
        } catch(ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    private fun storeSettings() {

    }


}
