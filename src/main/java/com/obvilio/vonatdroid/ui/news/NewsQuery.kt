/*
 * Downloads the news RSS feed over HTTPS, parses it into NewsItems and publishes the result to its
 * observers; as a Runnable it can run on the fragment's worker thread. queryNews builds the
 * request, reads the body as a string and feeds it to a SAX parser whose XMLHandler fills the
 * list. For each element, startElement picks what the following text belongs to, characters
 * appends that text to the current item, and endElement clears the choice again. Observers get the
 * list, or null on any failure.
 */
package com.obvilio.vonatdroid.ui.news

import android.util.Log
import com.obvilio.vonatdroid.sys.DATE_TIME_FORMAT
import com.obvilio.vonatdroid.sys.Observable
import com.obvilio.vonatdroid.sys.Observer
import com.obvilio.vonatdroid.sys.StringUtils
import java.io.StringReader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

class NewsQuery : Runnable, Observable {

    override val observers: ArrayList<Observer> = ArrayList()

    private fun queryNews(): ArrayList<NewsItem>? {
        try {
            val urlConn = URL(MAV_RSS_URL).openConnection() as HttpsURLConnection
            urlConn.requestMethod = "POST"
            urlConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            urlConn.setRequestProperty("Content-Language", "hu,en-us;q=0.7,en;q=0.3");
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            urlConn.setRequestProperty( "Pragma", "no-cache");
            urlConn.useCaches = false
            urlConn.doInput = true
            urlConn.doOutput = true
            val xmlString = StringUtils.getXMLStringFromConn(urlConn)
            // A null body falls through to return null, the same result as an exception.
            if(xmlString != null) {
                val newsItems = ArrayList<NewsItem>()
                val spf = SAXParserFactory.newInstance()
                // Namespace awareness makes the parser pass each element's local name, which the
                // handler matches against "item", "title", "link" and "pubDate".
                spf.isNamespaceAware = true
                val saxParser = spf.newSAXParser()
                val xmlReader = saxParser.xmlReader
                // Never resolve external entities from the downloaded feed
                xmlReader.setEntityResolver { _, _ -> InputSource(StringReader("")) }
                xmlReader.contentHandler = XMLHandler(newsItems)
                val inStream = InputSource(StringReader(xmlString))
                // Parsing runs the handler callbacks synchronously, so newsItems is complete when
                // parse returns.
                xmlReader.parse(inStream)
                return newsItems
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }

    override fun run() {
        try {
            // queryNews already turns its own errors into null; this catch sends null again only
            // if publishing itself throws.
            sendUpdateEvent(queryNews())
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            sendUpdateEvent(null)
        }
    }

    // ###### XML parser
    private class XMLHandler(var newsItems: MutableList<NewsItem>) : DefaultHandler() {

        /**
         * Stays null until the first item opens, so text of channel-level elements such as the
         * feed's own title is ignored.
         */
        var currentItem: NewsItem? = null
        var readMode: ReadMode? = null
        /**
         * The current pubDate's text so far, as the parser may hand it over in several chunks.
         */
        var dateText = ""

        @Throws(SAXParseException::class, SAXException::class)
        override fun startElement(
            uri: String?,
            localName: String,
            qName: String?,
            attrs: Attributes
        ) {
            try {
                if (localName == "item") {
                    val item = NewsItem()
                    currentItem = item
                    newsItems.add(item)
                } else {
                    // Elements with no mode, such as description, set readMode to null, so their
                    // text is dropped.
                    readMode = ReadMode.keyValuesMap.get(localName)
                }
            } catch (e: Exception) {
                Log.e(TAG, null, e)
            }
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            // Clearing here keeps the whitespace between a closing tag and the next opening tag
            // out of the fields, and starts each pubDate from empty text.
            readMode = null
            dateText = ""
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            try {
                val currentString = String(ch!!, start, length)
                if (currentString.isEmpty()) {
                    return
                }
                if (currentItem != null) {
                    // The parser may split an element's text into several chunks, e.g. around an
                    // entity, so each chunk is added to what the element already gave.
                    if (readMode === ReadMode.TITLE) {
                        currentItem!!.title = (currentItem!!.title ?: "") + currentString
                    } else if (readMode === ReadMode.URL) {
                        currentItem!!.link = (currentItem!!.link ?: "") + currentString
                    } else if (readMode == ReadMode.DATE) {
                        // The parser expects weekday, day, month name, year, time and zone. An
                        // unparseable or still partial value throws, is logged, and leaves pubDate
                        // unset until the text so far parses.
                        dateText += currentString
                        val date = pubDateFormatter.parse(dateText)
                        if (date != null) {
                            currentItem!!.pubDate = DATE_TIME_FORMAT.format(date)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, null, e)
            }
        }

        enum class ReadMode(val key: String) {
            TITLE("title"),
            URL("link"),
            DATE("pubDate");

            companion object {
                /**
                 * Maps element local names to modes; the lookup is case-sensitive, so only exact
                 * names match.
                 */
                val keyValuesMap = values().associateBy(ReadMode::key)
            }
        }
    }

    companion object {
        const val TAG = "NewsQuery"
        const val MAV_RSS_URL = "https://www.mavcsoport.hu/mavinform/rss.xml"
        /**
         * Locale.US lets English weekday and month names parse whatever the device language is.
         */
        val pubDateFormatter = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US)
    }
}
