/*
 * Implementers supply a SearchView and a searchUpdated callback that other code can invoke.
 */
package com.obvilio.vonatdroid.ui.stationsNearby

import android.widget.SearchView

interface SearchViewProvider {
    fun searchUpdated()
    fun getSearchView(): SearchView
}
