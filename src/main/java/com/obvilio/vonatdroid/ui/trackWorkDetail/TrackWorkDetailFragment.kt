/*
 * Shows the details of one track work, passed to the fragment as a JSON string under
 * ARG_TRACK_WORK. onCreateView decodes it into a TrackWork and fills the binding with the work
 * type, the remarks rendered as HTML, and the validity range formatted with DATE_TIME_FORMAT. It
 * also fills two HTML lists, one line per affected station and one per affected line section,
 * turning station codes into names through Infra.getPublicName. Each list is hidden together with
 * its header when the work has no entries of that kind, and onResume hides the host activity's
 * global progress bar.
 */
package com.obvilio.vonatdroid.ui.trackWorkDetail

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.databinding.FragmentTrackWorkDetailBinding
import com.obvilio.vonatdroid.infra.Infra
import com.obvilio.vonatdroid.sys.DATE_TIME_FORMAT
import com.obvilio.vonatdroid.ui.trackWorks.json.TrackWork

import kotlinx.serialization.json.Json

class TrackWorkDetailFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is also stored in the field so it stays reachable after this method; the
        // rest of onCreateView uses the local copy.
        val binding = FragmentTrackWorkDetailBinding.inflate(inflater, container, false).also{
            this@TrackWorkDetailFragment.binding = it
        }
        val root = binding.root
        val trackWorkJSON = arguments?.getString(ARG_TRACK_WORK)
        // Without the argument nothing is filled in, and the views keep whatever the layout gives
        // them.
        if (trackWorkJSON != null) {
            val trackWork = Json.decodeFromString<TrackWork>(trackWorkJSON)
            val startDateS = DATE_TIME_FORMAT.format(trackWork.startTime)
            val endDateS = DATE_TIME_FORMAT.format(trackWork.endTime)

            binding.reason.text = trackWork.workType
            // With null remarks the text is cleared explicitly rather than left at its layout
            // default.
            if (trackWork.remarks != null)
                binding.remarks.text = HtmlCompat.fromHtml(trackWork.remarks, HtmlCompat.FROM_HTML_MODE_LEGACY)
            else
                binding.remarks.setText("")
            binding.validity.text = "$startDateS - $endDateS"
            if (trackWork.stationTrackWorks.isNotEmpty()) {
                var stationsList = ""
                for (stwork in trackWork.stationTrackWorks) {
                    // Entries are joined with <br> because the whole string is later rendered by
                    // HtmlCompat; the check keeps a break off the front.
                    if (stationsList.isNotEmpty() )
                        stationsList += "<br>"
                    stationsList += Infra.getPublicName(stwork.tafId)
                    // An object type equal to "Teljes állomás" in any letter case is dropped, so
                    // that entry shows only "(name)"; with no object name, nothing is appended
                    // after the station name.
                    if (!stwork.objName.isNullOrEmpty() && !stwork.objType.isNullOrEmpty() && !stwork.objType.equals("Teljes állomás", ignoreCase = true))
                        stationsList += " (${stwork.objType}: ${stwork.objName})"
                    else if (!stwork.objName.isNullOrEmpty())
                        stationsList += " (${stwork.objName})"
                }
                binding.workStations.text = HtmlCompat.fromHtml(stationsList, HtmlCompat.FROM_HTML_MODE_LEGACY)
                binding.workStations.visibility = View.VISIBLE
                binding.headerWorkStations.visibility = View.VISIBLE
            }
            else {
                binding.workStations.visibility = View.GONE
                binding.headerWorkStations.visibility = View.GONE
            }
            if (trackWork.lineTrackWorks.isNotEmpty()) {
                var linesList = ""
                for (lwork in trackWork.lineTrackWorks) {
                    if (linesList.isNotEmpty())
                        linesList += "<br>"
                    // Each line section reads as the line name followed by its start and end
                    // names, e.g. "80 A - B".
                    linesList += lwork.lineName + " " + Infra.getPublicName(lwork.startTAFId) + " - " + Infra.getPublicName(lwork.endTAFId)
                }
                binding.workLines.text = HtmlCompat.fromHtml(linesList, HtmlCompat.FROM_HTML_MODE_LEGACY)
                binding.workLines.visibility = View.VISIBLE
                binding.headerWorkLines.visibility = View.VISIBLE
            }
            else {
                binding.workLines.visibility = View.GONE
                binding.headerWorkLines.visibility = View.GONE
            }
        }




        return root
    }

    override fun onResume() {
        // Errors from the cast to MainActivity or from reaching its binding are logged and not
        // rethrown.
        try {
            super.onResume()

            (activity as MainActivity).binding.globalProgressBar.visibility = View.GONE

        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }


    override fun onPause() {
        try {
            super.onPause()

        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }




    companion object {
        const val ARG_TRACK_WORK = "TrackWork"
        const val TAG = "TrackWorkDetailFragment"
    }
    private lateinit var binding: FragmentTrackWorkDetailBinding

}
