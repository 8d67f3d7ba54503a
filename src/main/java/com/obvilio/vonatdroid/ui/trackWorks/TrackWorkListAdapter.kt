/*
 * Adapts a list of TrackWork items to rows of the track_works_row layout. Each row gets one
 * Hungarian sentence in the top text and the work type in the bottom text. getView joins the
 * work's station names, skipping adjacent repeats, and merges runs of connecting or identical line
 * sections into phrases, using getPrefix and getEnding to put the article and suffix around each
 * line number. The sentence starts with the formatted end time, is coloured in two spans and, for
 * conflicting or dangerous works, gets a leading icon. Any failure while building a row is logged,
 * and ArrayAdapter's default view is returned instead.
 */
package com.obvilio.vonatdroid.ui.trackWorks

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.infra.Infra
import com.obvilio.vonatdroid.sys.DATE_TIME_FORMAT
import com.obvilio.vonatdroid.ui.trackWorks.json.TrackWork

import kotlin.math.roundToInt

class TrackWorkListAdapter(
    private val context: Context,
    private val resource: Int,
    private val objects: List<TrackWork>
) : ArrayAdapter<TrackWork?>(context, resource, objects) {

    companion object {
        const val TAG = "trackWorks.ListAdapter"
    }


    // Hungarian article ("a" / "az") to put before the line number
    private fun getPrefix(lineName: String?): String {
        try {
            if (lineName!!.isNotEmpty()) {
                // x ends as the count of leading digits, e.g. 2 for "50a" and 3 for "150".
                var x = 0
                while (x < lineName.length) {
                    if (!lineName[x].isDigit())
                        break
                    x++
                }
                // "az" goes before a spoken vowel: "1", "5" and "50a" give "az", while "15",
                // "150" and "2" give "a". Null or empty input gives "a".
                if ((x == 1 && lineName.first() == '1') || ((x == 1 || x == 2) && lineName.first() == '5'))
                    return "az"
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return "a"
    }

    // Hungarian suffix to append to the line number
    private fun getEnding(lineName: String?): String {
        try {
            if (lineName!!.isNotEmpty()) {
                // A suffix is chosen only when the last character is a digit, so "50a" gives "".
                val lastDigit = lineName.last()
                if (lastDigit.isDigit()) {
                    // Non-zero last digits pick the suffix directly: "6" gives "-os", "3" gives
                    // "-as", and "5" falls to the else branch for "-ös".
                    return when (lastDigit) {
                        '0' -> {
                            // A trailing zero looks at the digit before it: "80" gives "-as", "40"
                            // gives "-es" and "100" gives "-as". A one-character "0" has no such
                            // digit, so the index error is caught and the result is "".
                            val secondLastDigit = lineName[lineName.length - 2]
                            if (secondLastDigit == '0')
                                "-as"
                            else if (secondLastDigit == '1' || secondLastDigit == '4' || secondLastDigit == '5' || secondLastDigit == '7' || secondLastDigit == '9')
                                "-es"
                            else if (secondLastDigit == '2' || secondLastDigit == '3' || secondLastDigit == '6' || secondLastDigit == '8')
                                "-as"
                            else
                                ""
                        }
                        '1','2','4','7','9' ->
                            "-es"
                        '3','8' ->
                            "-as"
                        '6' ->
                            "-os"
                        else ->
                            "-ös"
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return ""
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null)
            // Only a missing row is inflated, and recycled rows are reused, so every text and span
            // set below must be set again for each position.
            view = View.inflate(context, R.layout.track_works_row, null)
        try {
            val topText: TextView? = view!!.findViewById(R.id.toptext)
            val bottomText: TextView? = view.findViewById(R.id.bottomtext)
            val work = objects[position]
            // The TrackWork is locked while its fields are read to build this row.
            synchronized(work) {
                val endTimeS = "${DATE_TIME_FORMAT.format(work.endTime)}-ig"

                var sectionsS = ""
                var stationsS = ""
                var more = false
                if (work.stationTrackWorks.isNotEmpty()) {
                    for (x in work.stationTrackWorks.indices) {
                        // A station is added only when its tafId differs from the previous
                        // entry's, so only adjacent duplicates collapse. For example, codes A, A,
                        // B give "A, B" and set more to true, which selects the plural wording
                        // later.
                        if (x == 0 || work.stationTrackWorks[x - 1].tafId != work.stationTrackWorks[x].tafId) {
                            if (stationsS.isNotEmpty()) {
                                stationsS += ", "
                                more = true
                            }
                            stationsS += Infra.getPublicName(work.stationTrackWorks[x].tafId)
                        }
                    }
                }
                if (work.lineTrackWorks.isNotEmpty()) {
                    var prevStart: String? = null
                    var prevEnd: String? = null
                    var prevLine: String? = null
                    var x = 0
                    // x walks over groups: after merging, it jumps to to, the first section that
                    // was not joined to the current run.
                    while (x < work.lineTrackWorks.size) {
                        // merge consecutive connecting or identical sections
                        var to = x + 1
                        while (to < work.lineTrackWorks.size) {
                            if (work.lineTrackWorks[to - 1].connectsAtEnd(work.lineTrackWorks[to])
                                || work.lineTrackWorks[to - 1].sameSection(
                                    work.lineTrackWorks[to]
                                )
                            )
                                to++
                            else
                                break
                        }
                        val firstTrackWork = work.lineTrackWorks[x]
                        val lastTrackWork = work.lineTrackWorks[to - 1]
                        // A group whose start, end and line all equal the previous group's is
                        // skipped, so identical neighbouring groups are listed once; the null
                        // checks make the first group always print.
                        if (prevStart == null || prevStart != firstTrackWork.startObjPublicName || prevEnd == null || prevEnd != lastTrackWork.endObjPublicName || prevLine == null || prevLine != firstTrackWork.lineName) {
                            if (sectionsS.isNotEmpty())
                                sectionsS += ", "
                            val lineNameEnding = firstTrackWork.lineName + getEnding(firstTrackWork.lineName)
                            sectionsS += firstTrackWork.startObjPublicName + " - " + lastTrackWork.endObjPublicName + " között ${getPrefix(firstTrackWork.lineName)} $lineNameEnding vonalon"
                        }
                        // The previous values are updated even when the group was skipped.
                        prevStart = firstTrackWork.startObjPublicName
                        prevEnd = lastTrackWork.endObjPublicName
                        prevLine = firstTrackWork.lineName
                        x = to
                    }
                }

                var s = ""
                if (stationsS.isNotEmpty()) {
                    s += stationsS
                    // more is true only when a second distinct station was appended, giving the
                    // plural "helyeken".
                    if (more)
                        s += " szolgálati helyeken"
                    else
                        s += " szolgálati helyen"
                }
                if (sectionsS.isNotEmpty()) {
                    if (s.isNotEmpty())
                        s += " és "
                    s += sectionsS
                }
                // The end time always leads, even when neither list produced any text.
                s = "$endTimeS $s"

                var startIndex = 0
                // Two spaces make room for the icon, whose ImageSpan covers the first character;
                // startIndex shifts the colour split by the same 2.
                if (work.isConflictingWork || work.isDanger) {
                    s = "  $s"
                    startIndex = 2
                }
                topText?.setText(s, TextView.BufferType.SPANNABLE)
                (topText?.text as Spannable).apply {
                    // The first 19 characters, plus startIndex, take the first colour and the
                    // remainder of s takes the second.
                    setSpan(
                        ForegroundColorSpan(0xFFF4B752.toInt()),
                        0,
                        19 + startIndex,
                        0
                    )
                    setSpan(
                        ForegroundColorSpan(0xFFF4F4ED.toInt()),
                        19 + startIndex,
                        s.length,
                        0
                    )
                }

                // Danger takes precedence over a conflict; the danger icon keeps its intrinsic
                // size, while the conflict icon is scaled below.
                if (work.isDanger) {
                    val danger = context.resources.getDrawable(R.drawable.danger, context.theme)
                    danger.setBounds(0, 0, danger.intrinsicWidth, danger.intrinsicHeight)
                    (topText?.text as Spannable).setSpan(ImageSpan(danger, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                else if (work.isConflictingWork) {
                    val exclam = context.resources.getDrawable(R.drawable.exclam, context.theme)
                    val textSize = topText!!.textSize
                    // The conflict icon is scaled to the text height and keeps its aspect ratio.
                    // For example, a text size of 48 px with a 24 x 32 drawable gives bounds of 36
                    // x 48.
                    val rescaled = (textSize * exclam.getIntrinsicWidth() / exclam.getIntrinsicHeight()).roundToInt()
                    exclam.setBounds(0, 0, rescaled, textSize.roundToInt())
                    (topText.text as Spannable).setSpan(ImageSpan(exclam, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                bottomText?.text = work.workType
            }

            return view
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            // The fallback is ArrayAdapter's own row built from the given resource, not the custom
            // track_works_row layout.
            return super.getView(position, convertView, parent)
        }
    }

}
