/*
 * A dialog fragment that shows one vehicle's train number, category, route and delay, plus a
 * readout of how old its last position updates are, refreshed every half second. The caller sets
 * vehicle, for example through newInstance, before the view is built. onCreateView inflates the
 * binding and wires the close button. onViewCreated starts a main-looper timer and fills the
 * texts, borrowing type, serial and name from the activity's archive when they are missing.
 * onDestroy removes the timer callback; each step logs its exceptions instead of throwing.
 */
package com.obvilio.vonatdroid.ui.map

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.databinding.MapTrainDetailBinding

import java.time.Duration
import java.time.LocalDateTime

class TrainPopup : DialogFragment() {
    private lateinit var binding : MapTrainDetailBinding
    private lateinit var handler: Handler
    private var updateRunner: Runnable? = null
    /**
     * Must be set before onViewCreated runs; if unset, reading it there throws and the error is
     * only logged, leaving the texts unfilled.
     */
    lateinit var vehicle: MappedVehicle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Drops the dialog title bar; requestFeature has to be called before the window receives
        // content, so it comes before inflation.
        dialog?.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        binding = MapTrainDetailBinding.inflate(inflater, container, false)
        val root: View = binding.root
        binding.trainDetailCloseButton.setOnClickListener(onClickListener)
        return root
    }

    val onClickListener = View.OnClickListener {
        try {
            // A failure while dismissing is logged rather than crashing the app.
            dismiss()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Returns a separate fragment with vehicle assigned; being a member function it needs an
     * existing instance to call on, and that receiver is left unchanged.
     */
    fun newInstance(vehicle: MappedVehicle): TrainPopup {
        val frag = TrainPopup()
        frag.vehicle = vehicle
        return frag
    }

    // Shows the age of the last position updates, refreshed every half second
    fun animateTextView(handler: Handler, textView: TextView) : Runnable? {
        try {
            // Each run schedules itself again, so the single post at the end keeps it going until
            // onDestroy removes it.
            val runnable = object : Runnable {
                override fun run() {
                    try {
                        val now = LocalDateTime.now()
                        var text: String = ""
                        // With the EMIG update 12 s old and the Vonatinfo update 3 s old, the text
                        // becomes "<vehicle label>: 12 s <vonat label>: 3 s", in whole seconds; a
                        // null timestamp omits its part.
                        if (vehicle?.lastUpdateFromEMIG != null)
                            text = "${getString(
                            R.string.vehicle
                        )}: ${
                            Duration.between(
                                vehicle?.lastUpdateFromEMIG,
                                now
                            ).seconds
                        } s"
                        if (vehicle?.lastUpdateFromVonatinfo != null) {
                            // Adds the separating space only when the first part exists.
                            if (text.isNotEmpty()) text += " "
                            text += "${getString(
                                R.string.vonat
                            )}: ${
                            Duration.between(
                                vehicle?.lastUpdateFromVonatinfo,
                                now
                            ).seconds
                        } s"
                        }
                        textView.text = text
                        // Rescheduling is the last step in the try block, so an exception earlier
                        // in a run, such as getString after detach, is logged and ends the loop.
                        handler.postDelayed(this, 500)
                    } catch (e: Exception) {
                        Log.e(TAG, null, e)
                    }
                }
            }
            // The first text appears after half a second, not immediately.
            handler.postDelayed(runnable, 500)
            return runnable
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            return null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            Log.i(TAG, "item:${vehicle.displayValue}")

            // Uses the main looper, so the runnable updates the TextView on the UI thread.
            handler = Handler(Looper.getMainLooper())
            updateRunner = animateTextView(handler, binding.trainDetailUpdateTime)
            // Reads the vehicle's fields under its monitor, so they cannot interleave with other
            // blocks synchronized on the same object.
            synchronized(vehicle) {
                var trainCat: String = ""
                var trainNumber = vehicle.trainNumber
                var typeNo = vehicle.typeNo
                var serialNo = vehicle.serialNo
                var name = vehicle.name

                // The archive lookup runs only when type or serial is missing and a train number
                // exists to search by.
                if ((typeNo == null || serialNo == null) && trainNumber?.isNotEmpty() == true) {
                    val main = activity as MainActivity
                    val archVehicle = main.vehicleLiveData.getVehicleFromArchive(trainNumber!!)
                    if (archVehicle != null) {
                        typeNo = archVehicle.typeNo
                        serialNo = archVehicle.serialNo
                        name = archVehicle.name
                    }
                }
                // For example typeNo "A", serialNo "7" and name "N" give "A 7 N"; without a serial
                // this is "A N"; with no typeNo the category stays empty.
                if (typeNo != null) {
                    trainCat = if (serialNo != null) "${typeNo} ${serialNo}" else typeNo
                    if (name != null) trainCat += " ${name}"
                }
                if (trainNumber?.isNotEmpty() == true)
                {
                    val origin = vehicle.origin
                    val destination = vehicle.destination

                    if (origin?.isNotEmpty() == true && destination?.isNotEmpty() == true) {
                        binding.trainDetailRoute.text = "${origin} - ${destination}"
                    }
                    // A delay of 5 shows "<delay label>: 5 <minutes label>"; a null or zero delay
                    // leaves the field untouched.
                    if (vehicle.validDelay != null && vehicle.validDelay != 0) {
                        binding.trainDetailDelay.text = "${requireContext().getString(R.string.delay)}: ${vehicle.validDelay} ${requireContext().getString(R.string.minutes)}"
                    }
                    binding.trainDetailTrainCat.text = trainCat
                } else {
                    // Without a train number, the category is used as the title, and freight
                    // trains get the freight label in the delay field; if both are empty the title
                    // is blank.
                    if (trainCat?.isNotEmpty() == true) {
                        if (vehicle.trainType == MappedVehicle.TrainType.FREIGHT)
                            binding.trainDetailDelay.text = getString(R.string.freighttrain)
                        trainNumber = trainCat
                    } else
                        trainNumber = ""
                }
                binding.trainDetailTrainNumber.text = trainNumber
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    override fun onDestroy() {
        try {
            super.onDestroy()
            // updateRunner is assigned only after handler, so this check also keeps the lateinit
            // handler from being read unset.
            if (updateRunner != null)
                handler.removeCallbacks(updateRunner!!)
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    companion object {
        const val TAG = "TrainPopup"
    }
}
