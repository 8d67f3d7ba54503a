/*
 * Shows track works as a list sorted by distance from the user's position, and opens a detail
 * screen when a row is tapped. onCreateView builds a LocationProvider that is given this fragment,
 * binds an adapter to the shared trackWorks list and registers with the TrackWorksQuery. onResume
 * seeds the position from saved preferences, starts the provider and submits the query to a single
 * worker thread. Results come back through update on that thread, are sorted there, and are copied
 * into the list on the UI thread. setLocation re-sorts the same list, so both paths lock on the
 * fragment.
 */
package com.obvilio.vonatdroid.ui.trackWorks

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.databinding.FragmentTrackWorksBinding
import com.obvilio.vonatdroid.sys.DEFAULT_LAT
import com.obvilio.vonatdroid.sys.DEFAULT_LON
import com.obvilio.vonatdroid.sys.Localizable
import com.obvilio.vonatdroid.sys.LocationProvider
import com.obvilio.vonatdroid.sys.Observer
import com.obvilio.vonatdroid.sys.PREF_KEY_STATIONS_NEARBY
import com.obvilio.vonatdroid.ui.trackWorkDetail.TrackWorkDetailFragment
import com.obvilio.vonatdroid.ui.trackWorks.json.TrackWork
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.comparisons.compareValues
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TrackWorksFragment : Fragment(), Observer, Localizable {
    companion object {
        const val TAG = "TrackWorksFragment"
    }

    /**
     * Assigned in onCreateView, so reading it before that throws.
     */
    private lateinit var binding: FragmentTrackWorksBinding
    /**
     * A private copy of the reference point used for sorting; it stays null until a position is
     * saved or reported.
     */
    private var location: Location? = null
    private var listAdapter: TrackWorkListAdapter? = null
    /**
     * The adapter's backing list; it is only cleared and refilled, never replaced, so the adapter
     * keeps the same reference.
     */
    private val trackWorks = ArrayList<TrackWork>()
    private var locationProvider: LocationProvider? = null

    /**
     * One query per fragment, so its five-minute throttle carries over across pause and resume.
     */
    private val provider = TrackWorksQuery()

    /**
     * A single thread runs queries one at a time and off the main thread.
     */
    private val queueScheduler: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Handle of the latest submission, kept so onPause can interrupt it.
     */
    private var queueFuture: Future<*>? = null

    /**
     * Seeds the position from preferences, but only when a "lon" entry exists; a missing "lat"
     * falls back to DEFAULT_LAT.
     */
    private fun setInitialLocation() {
        try {
            val sharedPref = activity?.getSharedPreferences(
                PREF_KEY_STATIONS_NEARBY,
                Context.MODE_PRIVATE)
            if (sharedPref != null) {
                if (sharedPref.contains("lon")) {
                    // Values are stored as floats, so the restored coordinates carry only float
                    // precision.
                    val lon = sharedPref.getFloat("lon", DEFAULT_LON).toDouble()
                    val lat = sharedPref.getFloat("lat", DEFAULT_LAT).toDouble()
                    // A Location with an empty provider name serves only as a coordinate holder
                    // for sorting.
                    val location = Location("")
                    location.longitude = lon
                    location.latitude = lat
                    setLocation(location)
                }
            }
        } catch (e: Exception) {
            Log.e("StationsNearbyFragment", null, e)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = FragmentTrackWorksBinding.inflate(inflater, container, false)
        val root: View = binding.root

        try {
            val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val telephonyManager = requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Passes this fragment as the callback target of the location provider.
            locationProvider = LocationProvider(locationManager, telephonyManager, requireContext(), this)


            // The adapter wraps trackWorks itself, so changes to it appear after
            // notifyDataSetChanged.
            listAdapter = TrackWorkListAdapter(requireContext(),
                R.layout.map_search_result_row,
                trackWorks)
            binding.trackWorkListView.adapter = listAdapter
            binding.trackWorkListView.onItemClickListener = itemClickListener
            // From here on, each run of the query calls update.
            provider.addObserver(this)
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }

        return root
    }

    /**
     * The saved position is set before the query is submitted, so results can be sorted even
     * before a fresh fix arrives; the progress bar shown here is hidden by update.
     */
    override fun onResume() {
        try {
            super.onResume()
            setInitialLocation()
            // If onCreateView failed, this throws, and the query is not submitted.
            locationProvider!!.start()
            queueFuture = queueScheduler.submit(provider)
            (activity as MainActivity).binding.globalProgressBar.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    override fun onPause() {
        try {
            locationProvider?.stop()
            // Interrupts a running query; lastQueryTime may already be set by then.
            queueFuture?.cancel(true)
            super.onPause()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    override fun onDestroy() {
        try {
            super.onDestroy()
            // Ends the worker thread, which no later resume of this instance can need.
            queueScheduler.shutdownNow()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }



    /**
     * Called on the worker thread. Null means no new data (throttled or failed), so only the
     * progress indicator is hidden; a list is sorted and then swapped into the adapter on the UI
     * thread.
     */
    override fun update(data: Any?) {
        try {
            if (data == null) {
                (activity as MainActivity).let {
                    if (activity != null) {
                        it.hideProgress()
                    }
                }
            } else if (data is MutableList<*>) {
                activity?.let {
                    if (it is MainActivity) {
                        // An unchecked cast; the elements are taken to be TrackWork.
                        val trackWorks = data as MutableList<TrackWork>
                        // Sorted before posting and without the lock, since this is the query's
                        // own fresh list.
                        sortByDistance(trackWorks)
                        it.runOnUiThread {
                            try {
                                it.binding.globalProgressBar.visibility = View.GONE
                                // Locks on the fragment, as setLocation does when it sorts the
                                // same list.
                                synchronized(this) {
                                    this.trackWorks.clear()
                                    this.trackWorks.addAll(trackWorks)
                                    listAdapter?.notifyDataSetChanged()
                                }
                            } catch (e:Exception) {
                                Log.i(TAG, null, e)
                            }

                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }


    /**
     * Sorts in place by ascending distanceTo(location); distances 5, 2 and 9 become 2, 5 and 9.
     * Lists of zero or one item are left alone.
     */
    private fun sortByDistance(trackWorks: MutableList<TrackWork>) {
        try {
            if (trackWorks.size > 1) {
                trackWorks.sortWith { lhs, rhs ->
                    compareValues(lhs.distanceTo(location), rhs.distanceTo(location))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Stores a copy of the new position, re-sorts the current list under the lock and refreshes
     * the adapter on the UI thread; null clears the reference but keeps the current order.
     */
    override fun setLocation(newLocation: Location?) {
        try {
            synchronized(this) {
                Log.i(TAG, "got location for trackWorks:$newLocation")
                val mainActivity = this.activity as MainActivity
                if (newLocation != null) {
                    // Copies the position so later changes to the caller's object cannot affect
                    // sorting.
                    this.location = Location(newLocation)
                    sortByDistance(trackWorks)
                } else {
                    this.location = null
                }
                // A ListView adapter must be notified on the main thread.
                mainActivity.runOnUiThread(Runnable {
                    try {
                        synchronized(this@TrackWorksFragment) {
                            listAdapter?.notifyDataSetChanged()
                        }
                    } catch (e:Exception) {
                        Log.i(TAG, null, e)
                    }
                })

            }
        } catch(e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Encodes the tapped TrackWork as a JSON string under ARG_TRACK_WORK, adds a title and
     * navigates to the detail destination.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
        try {
            val item = parent?.getItemAtPosition(position)
            // If the item is not a TrackWork, the cast throws and is logged.
            val parcel = item as TrackWork
            val bundle = bundleOf(
                TrackWorkDetailFragment.ARG_TRACK_WORK to Json.encodeToString(parcel),
                "title" to "vágányzár")
            findNavController().navigate(R.id.action_navigation_track_works_to_navigation_track_work_detail, bundle)
        } catch (e:Exception) {
            Log.e("StationsNearbyFragment", null, e)
        }

    }
}
