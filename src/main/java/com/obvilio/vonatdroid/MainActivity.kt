/*
 * Hosts the bottom-navigation screen, runs the periodic vehicle data refresh and sizes a bottom
 * sheet of search results. The refresh runs vehicleLiveData on one scheduler thread; queueFuture
 * holds the active task and is only changed under the queueScheduler lock. Results enter through
 * setBottomSheetResults, which stores the item count and calls sizeBottomSheet. The sheet callback
 * and the window-inset listener also call sizeBottomSheet, so the sheet is resized on state
 * changes and keyboard changes. sizeBottomSheet's first call only creates the behavior. Later
 * calls set its half-expanded ratio, peek height and the list padding kept in bottomSheetPadding.
 */
package com.obvilio.vonatdroid

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obvilio.vonatdroid.databinding.ActivityMainBinding
import com.obvilio.vonatdroid.sys.GUIUtils
import com.obvilio.vonatdroid.ui.ManagePermissions
import com.obvilio.vonatdroid.ui.map.VehicleLiveDataProvider
import org.osmdroid.config.Configuration
import java.util.Random
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : AppCompatActivity() {
    companion object{
        const val TAG = "MainActivity"
        /**
         * Since there is only one entry, getRandomAgent always returns it.
         */
        val USER_AGENTS = arrayOf("vonatdroid")
        /**
         * Height of one search-result row. It is converted to pixels for every sheet height below.
         */
        val MAP_SEARCH_ITEM_HEIGHT_DIP = 50f
    }
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 123
    private lateinit var managePermissions: ManagePermissions
    lateinit var binding: ActivityMainBinding
    /**
     * Stays null until the first sizeBottomSheet call creates it. Until then,
     * setBottomSheetVisibility changes only the view's visibility.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>? = null
    /**
     * Result count last passed to setBottomSheetResults. One extra row is always added to it when
     * the sheet height is computed.
     */
    private var bottomSheetItemCount: Int = 0
    /**
     * The last value requested through setBottomSheetVisibility, which is separate from the view's
     * actual visibility read by getBottomSheetVisibility.
     */
    private var bottomSheetVisible: Boolean = false
    /**
     * Scheduled as the periodic Runnable below, so every refresh runs on the scheduler thread, not
     * the UI thread.
     */
    val vehicleLiveData = VehicleLiveDataProvider(this)

    /**
     * Handle of the running periodic refresh. It is read and replaced only inside
     * synchronized(queueScheduler).
     */
    private var queueFuture: ScheduledFuture<*>? = null
    /**
     * With a single worker thread, two refreshes never run at the same time.
     */
    private val queueScheduler = ScheduledThreadPoolExecutor(1)

    private var rnd = Random()

    /**
     * Bottom padding given to the result list in the half-expanded state. sizeBottomSheet writes
     * it and setBottomSheetPadding reads it.
     */
    private var bottomSheetPadding = AtomicInteger(0)

    private fun getRandomAgent(): String {
        return USER_AGENTS[rnd.nextInt(USER_AGENTS.size)]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)

            // init osmdroid
            Configuration.getInstance().userAgentValue = getRandomAgent()
            // osmdroid is set up before the layout is inflated, so its settings are in place
            // before any map view is created.
            Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this))

            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)
            val navView: BottomNavigationView = binding.navView
            val navController = findNavController(R.id.nav_host_fragment_activity_main)
            // The graph's start destination counts as top level. When there is nothing to navigate
            // up to, the fallback returns false.
            val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
                .setOpenableLayout(null)
                    .setFallbackOnNavigateUpListener{false}
                .build()

            setupActionBarWithNavController(navController, appBarConfiguration)
            navView.setupWithNavController(navController)

            // initialize permissions here. All permissions required by application can be added to permissionsList
            val permissionsList: List<String> = listOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            )

            managePermissions = ManagePermissions(
                this,
                permissionsList,
                REQUEST_PERMISSIONS_REQUEST_CODE
            )
            // The request is made only if at least one of the three permissions is missing. The
            // answer comes back with code 123.
            if (managePermissions.getMissingPermissionsCount() > 0) {
                managePermissions.requestPermissions()
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Replaces any running refresh with one every updateIntervalInSeconds. Example: interval 60 s,
     * EMIG updated 20 s ago, Vonatinfo 45 s ago: the staler source gives 45, so the first run
     * waits 15 s. If either age is null, or the staler age is past the interval (e.g. 90 s), the
     * delay is 0. Once onDestroy has shut the scheduler down, scheduling is rejected and the error
     * is only logged.
     */
    fun startVehicleDataProvider(updateIntervalInSeconds: Int) {
        try {
            synchronized(queueScheduler) {
                // Cancelled tasks are removed from the executor queue at once, not when their
                // delay runs out.
                queueScheduler.removeOnCancelPolicy = true
                // Passing true interrupts a refresh that is running at this moment.
                queueFuture?.cancel(true)

                val lastEMIGUpdateSeconds = vehicleLiveData.getSecondsFromLastEMIGUpdate()
                val lastVonatinfoUpdateSeconds = vehicleLiveData.getSecondsFromLastVonatinfoUpdate()
                val lastUpdateSeconds =
                    Math.max(lastEMIGUpdateSeconds ?: Long.MAX_VALUE, lastVonatinfoUpdateSeconds ?: Long.MAX_VALUE)

                // delay the first run by the time left until the next regular update
                val initialDelay: Long =  if(lastEMIGUpdateSeconds != null && lastVonatinfoUpdateSeconds != null)
                    maxOf(updateIntervalInSeconds - lastUpdateSeconds, 0L)
                else
                    0

                Log.i(
                    MainActivity.TAG,
                    "starting vehicle live data provider with delay ${initialDelay} s and interval ${updateIntervalInSeconds} s"
                )
                // The provider gets the new interval and its lists are tidied before the first
                // scheduled run.
                vehicleLiveData.setUpdateIntervalInSeconds(updateIntervalInSeconds)
                vehicleLiveData.cleanupVehicles()
                vehicleLiveData.updateFilteredVehicles()
                // Fixed delay: each run starts one interval after the previous run ends, so a slow
                // refresh pushes back the next one.
                queueFuture = queueScheduler.scheduleWithFixedDelay(
                    vehicleLiveData,
                    initialDelay,
                    updateIntervalInSeconds.toLong(),
                    TimeUnit.SECONDS
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Only the task is cancelled. The scheduler stays alive, so startVehicleDataProvider can start
     * again.
     */
    fun stopVehicleDataProvider() {
        try {
            synchronized(queueScheduler) {
                queueFuture?.cancel(true)
                queueFuture = null
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Safe to call from the scheduler thread, because the change is posted to the UI thread.
     */
    fun hideProgress() {
        try {
            runOnUiThread {
                try {
                    binding.globalProgressBar.visibility = View.GONE
                } catch (e: Exception) {
                    Log.i("HomeFragment", null, e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    override fun onResume() {
        try {
            super.onResume()
            vehicleLiveData.restoreVehicles()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    override fun onPause() {
        try {
            Log.i(TAG, "onPause")
            super.onPause()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    override fun onDestroy() {
        try {
            // After shutdownNow, startVehicleDataProvider can no longer schedule on this executor.
            super.onDestroy()
            // Ends the scheduler's worker thread, which holds this activity and its provider.
            queueScheduler.shutdownNow()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }


    fun getBottomSheetVisibility(): Boolean {
        try {
            // Any failure, such as binding not yet initialized, is reported as not visible.
            return if (binding.bottomSheet.visibility == View.VISIBLE) true else false
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            return false
        }
    }

    /**
     * The "refreshing" text is written only when the previous request was hidden. For example,
     * hidden to shown shows "refreshing", while shown to shown keeps the current result text.
     * Visible maps to half-expanded and hidden to collapsed.
     */
    fun setBottomSheetVisibility(isVisible: Boolean, canShowRefresh:Boolean = true) {
        try {
            if (!bottomSheetVisible && canShowRefresh)
                binding.bottomSheetDivider.text = getString(R.string.refreshing)
            bottomSheetVisible = isVisible
            binding.bottomSheet.visibility = if (isVisible) View.VISIBLE else View.GONE
            if (bottomSheetBehavior != null) {
                bottomSheetBehavior!!.state = if (isVisible) BottomSheetBehavior.STATE_HALF_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Padding applies only while half-expanded. Every other state resets it to 0.
     */
    fun setBottomSheetPadding(state: Int) {
        try {
            if (state == BottomSheetBehavior.STATE_HALF_EXPANDED) // When the BottomSheet is half-expanded
            {
                binding.bottomSheetSearchResultListView.setPadding(0, 0, 0, bottomSheetPadding.get())
            } else {
                binding.bottomSheetSearchResultListView.setPadding(0, 0, 0, 0)
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * The first call only creates the behavior with ratio 0.5 and the callback. Later calls base
     * sizes on H, the measured height of the nav host. With the keyboard up, the ratio is (nav bar
     * + (count+1) rows) / H, capped at 0.5. Example: nav 150 px, row 150 px, 3 items, H 2000 gives
     * 750/2000 = 0.375. With 10 items it gives 1800/2000, capped to 0.5. No padding is used in
     * this case.
     */
    fun sizeBottomSheet() {
        try {

            val bottomSheet = findViewById<ConstraintLayout>(R.id.bottomSheet)
            if (bottomSheetBehavior == null) {

                this.bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet).also {
                    it.halfExpandedRatio = 0.5f
                    it.addBottomSheetCallback(bottomSheetCallback)
                }
            } else {
                val H = binding.constraintContainer.getViewById(R.id.nav_host_fragment_activity_main).measuredHeight
                val insets = ViewCompat.getRootWindowInsets(window.decorView)
                val imeBottom: Int = insets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
                if (imeBottom > 0) {
                    val navHeight = binding.navView.measuredHeight.toFloat() + (bottomSheetItemCount + 1) * GUIUtils.dipToPixels(
                            applicationContext,
                            MAP_SEARCH_ITEM_HEIGHT_DIP
                        )
                    val ratio = navHeight.toInt().toFloat() / H
                    bottomSheetBehavior!!.halfExpandedRatio = ratio.coerceAtMost(0.5f)
                    bottomSheetPadding.set(0)
                }
                else {
                    // Without the keyboard, the sheet height is capped at MAX, half the space
                    // above the nav bar plus the bar itself. The ratio is then capped at 0.5.
                    val itemsHeight = ((bottomSheetItemCount + 1) * GUIUtils.dipToPixels(applicationContext, MAP_SEARCH_ITEM_HEIGHT_DIP)).toInt()

                    val MAX = ((H - binding.navView.measuredHeight)*0.5 + binding.navView.measuredHeight).toInt()
                    val navHeight = (binding.navView.measuredHeight + itemsHeight).coerceAtMost(MAX).toFloat()
                    val ratio = (navHeight / H).coerceAtMost(0.5f)

                    val currentBottomSheetLogicalHeight : Float = ratio * H + itemsHeight.coerceAtMost(H)
                    var paddingLogicalOverlap = 0f
                    if(currentBottomSheetLogicalHeight > H) {
                        val logicalBottomSheetLength = currentBottomSheetLogicalHeight - binding.navView.measuredHeight
                        paddingLogicalOverlap =
                            (logicalBottomSheetLength - H).coerceAtMost(H.toFloat())
                        // Both branches set the same padding, 0.5·H plus the nav bar height.
                        // Example: H 2000 and bar 150 give 1150.
                        bottomSheetPadding.set((0.5*H + binding.navView.height).toInt())
                    }
                    else {
                        bottomSheetPadding.set((H * 0.5 + binding.navView.height).toInt())
                    }
                    bottomSheetBehavior!!.halfExpandedRatio = ratio
                }
                // Collapsed, the sheet shows the nav bar height plus one row. Example: 150 + 150 =
                // 300 px.
                bottomSheetBehavior!!.peekHeight = (binding.navView.measuredHeight + GUIUtils.dipToPixels(
                    applicationContext,
                    MAP_SEARCH_ITEM_HEIGHT_DIP
                )).toInt()
            }
            // A sheet that is not fully expanded collapses when there are no results and opens
            // half-way from collapsed when there are some. isFitToContents must be false for the
            // behavior to use the half-expanded ratio.
            val currentBottomSheetState = bottomSheetBehavior!!.state
            if (currentBottomSheetState != BottomSheetBehavior.STATE_EXPANDED) {
                if (bottomSheetItemCount == 0) {
                    bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
                    bottomSheetBehavior!!.peekHeight =
                        (binding.navView.measuredHeight + GUIUtils.dipToPixels(
                            applicationContext,
                            MAP_SEARCH_ITEM_HEIGHT_DIP
                        )).toInt()
                } else if (currentBottomSheetState == BottomSheetBehavior.STATE_COLLAPSED) bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                bottomSheetBehavior!!.isFitToContents = false
            } else {
                bottomSheetBehavior!!.isFitToContents = false
                bottomSheetPadding.set(0)
            }
            // Applies the padding for the state reached above, then relayouts so the new ratio,
            // peek height and padding take effect.
            setBottomSheetPadding(bottomSheetBehavior!!.state)
            bottomSheet.requestLayout()
            bottomSheet.invalidate()

        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Example: 5 results and punctuality 92.34 give "5 <searchResult> (<punctuality>: 92.3%)".
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    fun setBottomSheetResults(itemCount: Int, punctuality : Double?) {
        try {
            val context = applicationContext
            bottomSheetItemCount = itemCount
            var textMessage: String
            if (bottomSheetItemCount > 0)
                textMessage = "${bottomSheetItemCount} ${context.getString(R.string.searchResult)}"
            else
                textMessage = context.getString(R.string.emptySearchResult)

            if(punctuality!=null){
                val string_punctualityText = context.getString(R.string.punctuality)
                val string_punctuality = String.format("%.1f", punctuality)
                textMessage += " (${string_punctualityText}: ${string_punctuality}%)"
            }
            binding.bottomSheetDivider.text = textMessage
            sizeBottomSheet()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Reaching half-expanded triggers a full resize. Other states only update the list padding.
     */
    val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            try {
                if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    sizeBottomSheet()
                } else  {
                    setBottomSheetPadding(newState)
                }
            } catch (e: Exception) {
                Log.e(TAG, null, e)
            }
        }
        override fun onSlide(bottomSheet: View, slideOffset: Float) {

        }
    }

    /**
     * The sheet is resized at once and again 300 ms later on the main looper, so the second pass
     * can use heights measured after the new insets are laid out. The insets are then passed on by
     * the default dispatch.
     */
    val windowInsetListener = object: OnApplyWindowInsetsListener{
        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            try {
                sizeBottomSheet()
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    try {
                        sizeBottomSheet()
                    } catch (e: Exception) {
                        Log.e(TAG, null, e)
                    }
                },300)
            } catch (e: Exception) {
                Log.e(TAG, null, e)
            }
            return ViewCompat.onApplyWindowInsets(v, insets)
        }
    }

    /**
     * This runs for every view created through the activity's inflater, so the same listener is
     * set on the decor view again each time. On error it returns null, and the inflater then
     * creates the view itself.
     */
    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        try {
            val v: View? = super.onCreateView(parent, name, context, attrs)
            if (v != null) {
                ViewCompat.setOnApplyWindowInsetsListener(window.decorView, windowInsetListener)
            }
            return v
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return null
    }


    /**
     * Returns false if finding or using the nav controller fails.
     */
    override fun onSupportNavigateUp(): Boolean {
        try {
            val navController = findNavController(R.id.nav_host_fragment_activity_main)
            return navController.navigateUp() || super.onSupportNavigateUp()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
        return false
    }
}
