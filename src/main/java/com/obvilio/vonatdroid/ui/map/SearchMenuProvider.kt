/*
 * Inflates the map's action-bar menu and hands each action to MapFragment. The search view's text
 * goes to the fragment's mapSearchResult listener, and expanding or collapsing the search flips
 * the fragment's canShowBottomView flag. The titles of the two cycling items are read from the
 * fragment's current state by updateTileSource and updateMarkerMode, which must be called again
 * whenever that state changes. Until onCreateMenu has run, the item references are null and those
 * updates leave no title set.
 */
package com.obvilio.vonatdroid.ui.map

import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.SearchView
import androidx.core.view.MenuProvider
import com.obvilio.vonatdroid.R

/**
 * The map's menu: the vehicle search, and the items that cycle the tile source and the marker
 * mode and pan to the current location. While the search is open the results sheet may show.
 */
class SearchMenuProvider(private val fragment: MapFragment) : MenuProvider, SearchViewProvider {
    /**
     * This is assigned in onCreateMenu. Because it is lateinit, reading it before then throws.
     */
    override lateinit var searchView: SearchView
    private var tileSourceItem: MenuItem? = null
    private var markerModeItem: MenuItem? = null

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // A failure anywhere while building the menu is logged and not passed on to the caller.
        try {
            menuInflater.inflate(R.menu.map, menu)
            val searchItem = menu.findItem(R.id.map_search)
            searchView = searchItem.actionView as SearchView
            // Makes the text field show as soon as the item expands, with no second tap on the
            // icon.
            searchView.setIconifiedByDefault(false)
            searchView.queryHint = fragment.getString(R.string.searchTrains)
            searchView.setOnQueryTextListener(fragment.mapSearchResult)
            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    // The fragment may show the results sheet only while the search is open.
                    fragment.canShowBottomView.set(true)
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    fragment.canShowBottomView.set(false)
                    // Setting an empty query without submitting still sends "" to the query
                    // listener, so the old results do not carry over to the next search.
                    searchView.setQuery("", false)
                    return true
                }
            })
            tileSourceItem = menu.findItem(R.id.map_tilesource)
            markerModeItem = menu.findItem(R.id.map_marker_mode)
            // Fills both titles from the fragment's state at the time the menu is created.
            updateTileSource()
            updateMarkerMode()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Returns false for any id it does not handle, so other menu handlers can take it.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.map_tilesource -> fragment.setNextTileSource()
            R.id.map_marker_mode -> fragment.setNextMarkerMode()
            R.id.map_jump_to_current_location -> fragment.jumpToCurrentLocation()
            else -> return false
        }
        return true
    }

    fun updateTileSource() {
        try {
            // An index outside tileSources throws here. The error is only logged and the previous
            // title stays.
            val name = fragment.tileSources[fragment.tileSourceIndex].name
            tileSourceItem?.title = "${fragment.getString(R.string.mapTypeWithColon)} $name"
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    fun updateMarkerMode() {
        try {
            // Any marker mode other than VEHICLE is labelled as trains.
            val mode = if (fragment.markerMode == VehicleOverlay.MarkerMode.VEHICLE) R.string.vehicles else R.string.trains
            markerModeItem?.title = "${fragment.getString(R.string.markers)} ${fragment.getString(mode)}"
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    companion object {
        private const val TAG = "SearchMenuProvider"
    }
}
