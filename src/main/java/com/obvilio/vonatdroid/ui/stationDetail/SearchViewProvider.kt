/*
 * Declares access to an optional SearchView and a hook to call after a search update.
 */
package com.obvilio.vonatdroid.ui.stationDetail

import android.widget.SearchView

interface SearchViewProvider {
    fun getSearchView():SearchView?
    fun searchUpdated()
}
