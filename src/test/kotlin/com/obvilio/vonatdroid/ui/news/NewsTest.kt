/*
 * Robolectric tests of the news screen. Feed items must be listed with their titles and local
 * dates, and a tapped item must open its link. An item without a date must show the current clock
 * time, checked in Budapest's zone.
 */
package com.obvilio.vonatdroid.ui.news

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.inBudapest
import com.obvilio.vonatdroid.startApp
import com.obvilio.vonatdroid.waitUntil
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    @Test
    fun listsTheFeedWithDatesAndOpensTheLinkOfATappedItem() {
        val activity = startApp()
        val list = activity.findViewById<ListView>(R.id.newsListView)!!
        // At least three feed items must arrive within waitUntil's timeout.
        waitUntil("news items") { list.adapter.count >= 3 }
        val first = list.adapter.getView(0, null, list)
        val title = first.findViewById<TextView>(R.id.newsBottomText).text.toString()
        val date = first.findViewById<TextView>(R.id.newsTopText).text.toString()
        // the feed's "&amp;" splits the title's text, and all of it is kept
        assertEquals("Vágányzár Budapest-Nyugati & Dunakeszi között", title)
        // the feed's RFC 822 date is shown as local "yyyy-MM-dd HH:mm", within the last day
        val age = System.currentTimeMillis() - SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date)!!.time
        // A date in the future or more than 24 hours old fails.
        assertTrue(date, age in 0..24 * 3600_000L)

        // Robolectric records the started intent instead of launching it, so the test can read its
        // action and link.
        list.performItemClick(first, 0, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.mavcsoport.hu/mavinform/hir/101", intent.dataString)
    }

    @Test
    fun anUndatedItemShowsTheClocksTime() {
        inBudapest {
            val clock = { LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) }
            val before = clock()
            val context = RuntimeEnvironment.getApplication()
            // The adapter is built directly around one NewsItem that has only the text "undated",
            // with no date.
            val row = NewsListAdapter(context, R.layout.news_row, listOf(NewsItem("undated"))).getView(0, null, ListView(context))
            val shown = row.findViewById<TextView>(R.id.newsTopText).text.toString()
            // The clock is read before and after building the row, so the test still passes if a
            // minute ends in between.
            assertTrue(shown, shown == before || shown == clock())
        }
    }
}
