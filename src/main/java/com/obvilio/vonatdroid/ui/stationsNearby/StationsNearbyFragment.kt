/*
 * Shows the stations near the user's position as a list with a search filter, and opens a
 * station's detail screen when a row is tapped. onCreateView builds the list adapter and
 * StationsSearchResult over the same stations list. It also builds the LocationProvider, which
 * gets this fragment as its Localizable. onResume loads pinned station PLCs from shared
 * preferences, applies the last saved location and starts the provider; onPause saves the location
 * and stops it. The menu provider owns the SearchView, whose query listener is
 * StationsSearchResult. The filter text is saved in onDestroyView and put back into the SearchView
 * when the menu is built again.
 */
package com.obvilio.vonatdroid.ui.stationsNearby

import android.app.SearchManager
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.databinding.FragmentStationsNearbyBinding
import com.obvilio.vonatdroid.infra.MacroObject
import com.obvilio.vonatdroid.sys.DEFAULT_LAT
import com.obvilio.vonatdroid.sys.DEFAULT_LON
import com.obvilio.vonatdroid.sys.Localizable
import com.obvilio.vonatdroid.sys.LocationProvider
import com.obvilio.vonatdroid.sys.PINNED_ATTR_KEY
import com.obvilio.vonatdroid.sys.PREF_KEY_PINNED
import com.obvilio.vonatdroid.sys.PREF_KEY_STATIONS_NEARBY
import com.obvilio.vonatdroid.sys.STATION_FILTER_TEXT_ATTR_KEY
import java.util.concurrent.ConcurrentHashMap

class StationsNearbyFragment  : Fragment(), Localizable
{
    // Assigned at the start of onCreateView; reading it earlier throws.
    private lateinit var binding: FragmentStationsNearbyBinding
    // Defensive copy of the last location given to setLocation; storeSettings persists it on
    // pause.
    private var location:Location? = null
    private var locationProvider:LocationProvider? = null
    // setLocation dereferences this with !!, so a location arriving before onCreateView throws
    // inside setLocation and is only logged.
    private var listAdapter:StationsNearbyListAdapter? = null
    // Created in onCreateView; the SearchView listener, storeFilter and setLocation all depend on
    // it.
    private lateinit var stationsSearchResult:StationsSearchResult

    // Registered in onViewCreated against the view lifecycle, so the menu and its SearchView exist
    // only while the view is resumed.
    private val menuProvider = object: MenuProvider, SearchViewProvider
    {
        // These are set only in onCreateMenu, and only when a context is present; until then
        // getSearchView throws, which every caller catches and logs.
        private lateinit var searchManager:SearchManager
        private lateinit var searchMenuItem:MenuItem
        private lateinit var searchView:SearchView

        override fun onCreateMenu(menu:Menu, menuInflater:MenuInflater)
        {
            try
            {
                menuInflater.inflate(R.menu.stations_nearby, menu)
                if(context != null)
                {
                    searchMenuItem = menu.findItem(R.id.stations_nearby_search)
                    searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
                    // Not iconified by default, so the query field shows expanded instead of as a
                    // search icon.
                    searchView = menu.findItem(R.id.stations_nearby_search).actionView as SearchView
                    searchView.setSubmitButtonEnabled(true)
                    searchView.setIconifiedByDefault(false)
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
                    // onDestroyView clears this listener again.
                    searchView.setOnQueryTextListener(stationsSearchResult)
                    searchView.setQueryHint(getString(R.string.stationSearch))
                    // Runs after the listener is installed, so a restored query reaches
                    // StationsSearchResult like typed text would.
                    restoreFilter()
                }
            }
            catch(e:Exception)
            {
                Log.e(TAG, null, e)
            }
        }


        // Tapping the search item applies the current query again; a null or empty query is passed
        // as null, the same call onCreateView makes for the first fill.
        override fun onMenuItemSelected(menuItem:MenuItem) : Boolean
        {
            var handled = false
            try
            {
                if(menuItem.itemId == R.id.stations_nearby_search)
                {
                    Log.i(TAG,"onMenuItemSelected:search")

                    // Throws if onCreateMenu skipped its setup; the catch then leaves handled
                    // false.
                    var queryText = searchView.query
                    if(queryText != null && !(queryText.isEmpty()))
                        stationsSearchResult.filterStations(queryText.toString())
                    else
                        stationsSearchResult.filterStations(null)
                    handled = true
                }
            }
            catch(e:Exception)
            {
                Log.e(TAG, null, e)
            }
            return handled
        }


        override fun getSearchView():SearchView
        {
            return searchView
        }


        // Posts the adapter refresh to the UI thread, so the caller may run on any thread; a
        // detached fragment makes the MainActivity cast throw, which is logged.
        override fun searchUpdated()
        {
            try
            {
                (activity as MainActivity).runOnUiThread(
                    Runnable
                    {
                        try
                        {
                            // Inside the lambda, this is the menu provider object, not the
                            // fragment that setLocation locks.
                            synchronized(this)
                            {
                                listAdapter?.notifyDataSetChanged()
                            }
                        }
                        catch(e:Exception)
                        {
                            Log.i(TAG, null, e)
                        }
                    }
                )
            }
            catch(e:Exception)
            {
                Log.e("StationsNearbyListAdapter", null, e)
            }
        }
    } //provider


    //#region ---------------------------------properties---------------------------------
    private val stations = ArrayList<MacroObject>()
    // Used as a set of pinned PLCs, with each key mapped to itself; the adapter receives this same
    // instance, so refreshPinnedStations edits it in place rather than replacing it.
    private val pinnedStationPLCs:ConcurrentHashMap<Int,Int> = ConcurrentHashMap()
    //#endregion ---------------------------------properties---------------------------------

    companion object
    {
        // Bundle key under which the tapped station's PLC is passed to the detail screen.
        const val ARG_PLC = "PLC"
        const val TAG = "StationsNearbyFragment"
    }

    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?,
                              savedInstanceState:Bundle?) : View
    {
        binding = FragmentStationsNearbyBinding.inflate(inflater, container, false)
        val root: View = binding.root

        try
        {
            Log.i(TAG, "onCreateView")
            // The adapter and the search result are both built over the same stations list and
            // must exist before the LocationProvider below, because setLocation uses both.
            listAdapter = StationsNearbyListAdapter(requireContext(), R.layout.stations_nearby_row,
                stations, pinnedStationPLCs
            )
            stationsSearchResult = StationsSearchResult(menuProvider, stations)

            val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val telephonyManager = requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            locationProvider = LocationProvider(locationManager,telephonyManager, requireContext(),this)

            binding.stationsNearbyListView.setOnItemClickListener(itemClickListener)

            // Fills the stations list with no filter before the adapter is attached to the list
            // view.
            stationsSearchResult.filterStations(null)
            binding.stationsNearbyListView.setAdapter(listAdapter)
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }

        return root
    }


    // Stores the position as floats, so precision is cut. With no location yet, nothing is written
    // and the previously saved position stays.
    private fun storeSettings()
    {
        try
        {
            var ourLocation = location
            if(ourLocation != null)
            {
                val prefs:SharedPreferences? = activity?.getSharedPreferences(PREF_KEY_STATIONS_NEARBY,
                    Context.MODE_PRIVATE
                )
                if(prefs != null)
                {
                    var editor = prefs.edit()
                    editor.putFloat("lon", ourLocation.longitude.toFloat())
                    editor.putFloat("lat", ourLocation.latitude.toFloat())
                    editor.apply()
                }
            }
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
    }


    private fun storeFilter()
    {
        try
        {
            val prefs:SharedPreferences? = activity?.getSharedPreferences(PREF_KEY_STATIONS_NEARBY,
                Context.MODE_PRIVATE
            )

            if(prefs != null)
            {
                var editor = prefs.edit()
                // A null filterText makes putString remove the key, so getLastFilterText then
                // returns null.
                editor.putString(STATION_FILTER_TEXT_ATTR_KEY, stationsSearchResult.filterText)
                editor.apply()
            }
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
    }


    // Returns null when no filter was ever saved; the "" default is never used, because contains
    // is checked first.
    private fun getLastFilterText() : String?
    {
        var filterText:String? = null
        try
        {
            val prefs:SharedPreferences? = activity?.getSharedPreferences(PREF_KEY_STATIONS_NEARBY,
                Context.MODE_PRIVATE
            )

            if(prefs != null && prefs.contains(STATION_FILTER_TEXT_ATTR_KEY))
                filterText = prefs.getString(STATION_FILTER_TEXT_ATTR_KEY,"")
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
        return filterText
    }


    // Called from onCreateMenu; submit is false, so the restored text filters the list without
    // being submitted.
    private fun restoreFilter()
    {
        try
        {
            val filterText = getLastFilterText()
            Log.i(TAG,"restoring filter:"+filterText)

            menuProvider.getSearchView().setQuery(filterText,false)
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
    }


    // Parses the pipe-separated PLC string, for example "12|7||x" gives {12, 7}, because empty and
    // non-digit parts are skipped. It then removes map keys not in that set and adds the missing
    // ones. Without the preference key the map stays as it was; a digit string too large for Int
    // throws, which is logged and leaves the remaining entries untouched.
    private fun refreshPinnedStations()
    {
        try
        {
            val prefs:SharedPreferences? = activity?.getSharedPreferences(PREF_KEY_PINNED,
                Context.MODE_PRIVATE
            )

            if(prefs != null && prefs.contains(PINNED_ATTR_KEY))
            {
                val storedPLCs = prefs.getString(PINNED_ATTR_KEY,"")
                val toRestore:MutableSet<Int> = HashSet<Int>()

                if(storedPLCs != null)
                {
                    Log.i(TAG,"storedPLCs:"+storedPLCs)

                    val plcs = storedPLCs.split("|")
                    for(plc in plcs)
                    {
                        Log.i(TAG,"PLC:"+plc)
                        if(plc.isNotEmpty() && TextUtils.isDigitsOnly(plc))
                            toRestore.add(plc.toInt())
                    }
                }

                // The ConcurrentHashMap key enumeration tolerates removal during iteration.
                val keys = pinnedStationPLCs.keys()
                for(key in keys)
                {
                    if(!toRestore.contains(key))
                    {
                        Log.i(TAG,"remove:"+key)
                        pinnedStationPLCs.remove(key)
                    }
                }

                for(key in toRestore)
                {
                    Log.i(TAG,"add:"+key)
                    pinnedStationPLCs.putIfAbsent(key,key)
                }
            }
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
    }


    // The presence of "lon" alone decides whether a saved position exists; lat falls back to
    // DEFAULT_LAT if only lon was saved. With no saved position, setLocation(null) still runs, so
    // the list is built without a location.
    private fun setInitialLocation()
    {
        try
        {
            val prefs:SharedPreferences? = activity?.getSharedPreferences(PREF_KEY_STATIONS_NEARBY,
                Context.MODE_PRIVATE
            )
            if(prefs != null)
            {
                if(prefs.contains("lon"))
                {
                    var newLocation: Location
                    val lon:Double = prefs.getFloat("lon", DEFAULT_LON).toDouble()
                    val lat:Double = prefs.getFloat("lat", DEFAULT_LAT).toDouble()
                    newLocation = Location("")
                    newLocation.longitude = lon
                    newLocation.latitude = lat
                    setLocation(newLocation)
                }
                else
                    setLocation(null)
            }
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
    }


    override fun onViewCreated(view:View, savedInstanceState:Bundle?)
    {
        try
        {
            super.onViewCreated(view, savedInstanceState)
            activity?.addMenuProvider(menuProvider, viewLifecycleOwner, Lifecycle.State.RESUMED)
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
    }


    // Pins are refreshed before the location is applied, because setLocation copies the pinned
    // keys at call time. Only then is the provider started, and the global progress bar is hidden.
    override fun onResume()
    {
        try
        {
            Log.i(TAG,"onResume")
            super.onResume()

            refreshPinnedStations()
            setInitialLocation()
            locationProvider!!.start()
            (activity as MainActivity).binding.globalProgressBar.visibility = View.GONE
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
    }


    override fun onPause()
    {
        try
        {
            Log.i(TAG,"onPause")

            // Saves the position before stopping the provider; a provider never built in
            // onCreateView makes the !! throw, which is logged.
            storeSettings()
            locationProvider!!.stop()
            super.onPause()
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
    }


    override fun onDestroyView()
    {
        try
        {
            super.onDestroyView()
            // The filter is saved before the listener is detached; if the menu was never built,
            // getSearchView throws there and the detach is skipped.
            storeFilter()
            menuProvider.getSearchView().setOnQueryTextListener(null)
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
    }


    // Localizable
    override fun setLocation(newLocation:Location?)
    {
        try
        {
            // Locks on the fragment, so location updates are applied one at a time.
            synchronized(this)
            {
                // The search result gets a new HashSet copied from the pinned keys, not the live
                // concurrent map.
                val pinnedStationsSet = HashSet<Int>()
                pinnedStationsSet.addAll(pinnedStationPLCs.keys)
                stationsSearchResult.setLocation(newLocation, pinnedStationsSet)
                listAdapter!!.setLocation(newLocation)
                // Copied, so later changes by the caller to its Location object do not change the
                // stored position.
                this.location = if(newLocation != null) Location(newLocation) else null
            }
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
    }


    //#region -----------------------EVENT HANDLING------------------------------
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        try
        {
            // The row item is cast to MacroObject; its plc goes under ARG_PLC and its publicName
            // becomes the destination title.
            val station = parent?.getItemAtPosition(position) as MacroObject

            findNavController().navigate(R.id.action_navigation_stations_nearby_to_navigation_station_detail,
                bundleOf(ARG_PLC to station.plc, "title" to station.publicName)
            )
        }
        catch(e:Exception)
        {
            Log.e(TAG, null, e)
        }
    }
    //#endregion ----------EVENT HANDLING
}
