/*
 * Holds one feed entry; each field stays null until the parser fills it.
 */
package com.obvilio.vonatdroid.ui.news

class NewsItem(var title: String? = null, var link: String? = null, var pubDate: String? = null) {
}
