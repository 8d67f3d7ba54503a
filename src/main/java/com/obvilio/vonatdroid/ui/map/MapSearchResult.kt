/*
 * Passes every change and every submit in the map search box to the vehicle data provider as
 * filter text, and a submit also clears focus from the search view. Both handlers return true to
 * mark the event as handled, or false only when forwarding threw and the exception was logged.
 */
package com.obvilio.vonatdroid.ui.map

import android.util.Log
import android.widget.SearchView

class MapSearchResult(private val searchViewProvider: SearchViewProvider, private val vehicleLiveData: VehicleLiveDataProvider) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(newText: String?): Boolean {
        try {
            vehicleLiveData.setFilterText(newText)
            searchViewProvider.searchView.clearFocus()
            return true
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        try {
            vehicleLiveData.setFilterText(newText)
            return true
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return false
    }

    companion object {
        const val TAG = "MapSearchResult"
    }
}
