/*
 * Keeps a shared station list in step with the search box. Each query change refills the list from
 * Infra.macroObjects with stations open for passengers whose names contain the query, ignoring
 * accents and case. The list is then sorted with pinned stations first, and after that by distance
 * when a location is known or by name otherwise. setLocation swaps in a new location and pinned
 * set and re-sorts the current contents. Both paths call searchViewProvider.searchUpdated()
 * afterwards.
 */
package com.obvilio.vonatdroid.ui.stationsNearby

import android.location.Location
import android.util.Log
import android.widget.SearchView
import com.obvilio.vonatdroid.infra.Infra
import com.obvilio.vonatdroid.infra.MacroObject

class StationsSearchResult(
    private val searchViewProvider: SearchViewProvider,
    private val stations: MutableList<MacroObject>
) : SearchView.OnQueryTextListener {

    /**
     * Set only after a filter pass finishes without throwing; filterText exposes it read-only.
     */
    private var currentFilterText: String? = null

    val filterText: String?
        get() {
            return currentFilterText
        }
    /**
     * Private copy of the pinned PLCs, replaced as a whole by setLocation and read by both sort
     * helpers.
     */
    private val pinnedPLCs = HashSet<Int>()

    private fun removeAccents(inp: String): String {
        // replaces accented Hungarian vowels with plain ones for matching
        var result = ""
        // Appends each character, mapped or not; any character not listed is kept unchanged.
        for (ch in inp) {
            var newCh = ch
            if (ch == 'á') newCh = 'a'
            if (ch == 'é') newCh = 'e'
            if (ch == 'í') newCh = 'i'
            if (ch == 'ó' || ch == 'ö' || ch == 'ő') newCh = 'o'
            if (ch == 'ú' || ch == 'ü' || ch == 'ű') newCh = 'u'
            if (ch == 'Á') newCh = 'A'
            if (ch == 'É') newCh = 'e'
            if (ch == 'Í') newCh = 'I'
            if (ch == 'Ó' || ch == 'Ö' || ch == 'Ő') newCh = 'O'
            if (ch == 'Ü' || ch == 'Ú' || ch == 'Ű') newCh = 'U'
            result += newCh
        }
        return result
    }

    var location: Location? = null

    override fun onQueryTextSubmit(newText: String?): Boolean {
        // Returning false leaves submit handling to the SearchView, since filtering already runs
        // on every text change.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        try {
            filterStations(newText)
            return true
        } catch (Exc: Exception) {
            Log.e(TAG, null, Exc)
        }
        return false
    }

    fun filterStations(filterText: String?) {
        try {
            synchronized(stations)
            {
                // The list is always rebuilt from all stations, so a longer query does not just
                // narrow the previous result.
                stations.clear()
                if (!filterText.isNullOrEmpty()) {
                    if (location == null) {
                        stations.addAll(Infra.macroObjects.values.filter {
                            // Both sides are stripped of accents and compared ignoring case, so
                            // "gyor" matches "Győr".
                            it.openForPassenger() && removeAccents(it.publicName).contains(
                                removeAccents(
                                    filterText
                                ), true
                            )
                        }) // name
                        sortStationsByName(pinnedPLCs)
                    } else {
                        stations.addAll(Infra.macroObjects.values.filter {
                            it.openForPassenger() && removeAccents(it.publicName).contains(
                                removeAccents(
                                    filterText
                                ), true
                            )
                        })
                        sortStationsByLocation(pinnedPLCs)
                    }
                } else {
                    if (location == null) {
                        stations.addAll(Infra.macroObjects.values.filter {
                            it.openForPassenger()
                        }) // name
                        sortStationsByName(pinnedPLCs)
                    } else {
                        stations.addAll(Infra.macroObjects.values.filter {
                            it.openForPassenger()
                        })
                        sortStationsByLocation(pinnedPLCs)
                    }
                }
                searchViewProvider.searchUpdated()
            }
            currentFilterText = filterText
        } catch (Exc: Exception) {
            Log.e(TAG, null, Exc)
        }
    }

    private fun sortStationsByName(pinnedPLCs: HashSet<Int>) {
        try {
            // Pinned stations get key 0 and others 1, so every pinned station comes before every
            // unpinned one, and each group is ordered by publicName.
            stations.sortWith(compareBy<MacroObject> { getPinSort(pinnedPLCs.contains(it.plc)) }.thenBy {
                it.publicName
            })
        } catch (Exc: Exception) {
            Log.e(TAG, null, Exc)
        }
    }

    private fun getPinSort(boolean: Boolean): Int {
        if (boolean) return 0
        return 1
    }

    private fun sortStationsByLocation(pinnedPLCs: HashSet<Int>) {
        try {
            // With no location, this uses the same name ordering as sortStationsByName.
            if (location != null)
                stations.sortWith(compareBy<MacroObject> { getPinSort(pinnedPLCs.contains(it.plc)) }.thenBy {
                    // A pinned station 5 km away still precedes an unpinned one 200 m away; within
                    // each group, nearer stations come first.
                    it.distanceTo(location!!)
                })
            else
                stations.sortWith(compareBy<MacroObject> { getPinSort(pinnedPLCs.contains(it.plc)) }.thenBy {
                    it.publicName
                })
        } catch (Exc: Exception) {
            Log.e(TAG, null, Exc)
        }
    }

    fun setLocation(newLocation: Location?, newPinnedPLCs: HashSet<Int>) {
        try {
            synchronized(stations)
            {
                // A null location leaves the previously stored one in place rather than clearing
                // it.
                if (newLocation != null) {
                    location = Location(newLocation)
                }
                pinnedPLCs.clear()
                pinnedPLCs.addAll(newPinnedPLCs)
                // Only re-sorts what the last filter pass left in the list; the query is not
                // applied again.
                sortStationsByLocation(pinnedPLCs)
            }
            // Called after the lock is released, unlike in filterStations, where the call happens
            // inside the lock.
            searchViewProvider.searchUpdated()
        } catch (Exc: Exception) {
            Log.e(TAG, null, Exc)
        }
    }

    companion object {
        const val TAG = "StationsSearchResult"
    }

}
