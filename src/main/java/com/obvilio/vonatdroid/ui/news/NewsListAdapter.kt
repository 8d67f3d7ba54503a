/*
 * Turns each NewsItem into a news_row view with its date above its title. It reads the same list
 * the fragment fills, so the fragment's notifyDataSetChanged redraws the rows with the new items.
 */
package com.obvilio.vonatdroid.ui.news

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.sys.DATE_TIME_FORMAT

class NewsListAdapter(private val context: Context, resource: Int, private val news: List<NewsItem>) : ArrayAdapter<NewsItem>(context, resource, news) {

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is refilled in place; a new news_row is inflated only when none is
        // offered.
        val view = convertView ?: View.inflate(context, R.layout.news_row, null)

        try {
            // The safe calls leave a missing text view blank rather than failing.
            val newsTopText: TextView? = view!!.findViewById(R.id.newsTopText)
            val newsBottomText: TextView? = view.findViewById(R.id.newsBottomText)

            val singleNews = news[position];
            // Items without a parsed date show the current time instead.
            if (singleNews.pubDate != null) {
                newsTopText?.text = singleNews.pubDate
            } else {
                newsTopText?.text =
                    DATE_TIME_FORMAT.format(System.currentTimeMillis())
            }
            newsBottomText?.text = singleNews.title

            return view
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            return convertView!!
        }
    }

    companion object {
        const val TAG = "NewsListAdapter"
    }
}
