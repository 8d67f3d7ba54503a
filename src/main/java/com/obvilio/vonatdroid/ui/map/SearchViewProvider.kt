/*
 * Supplies the SearchView that MapSearchResult clears focus from after a submit.
 */
package com.obvilio.vonatdroid.ui.map

import android.widget.SearchView

interface SearchViewProvider {
    val searchView: SearchView
}
