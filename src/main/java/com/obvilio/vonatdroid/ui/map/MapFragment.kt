/*
 * Shows a rail map with live vehicle markers, the user's location and a bottom-sheet result list,
 * fed by the host activity's vehicle live data. The data arrives through two observers registered
 * on that live data: positionUpdater redraws markers from every vehicle, and the fragment's own
 * update fills the result list from the filtered vehicles and centres on a requested train. Tile
 * source, marker mode and map position are stored in one private preferences file on pause and
 * restored on resume. The tile source list must be built in onCreate before onResume selects an
 * entry. The marker overlay must exist before the marker mode is applied.
 */
package com.obvilio.vonatdroid.ui.map

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.databinding.FragmentMapBinding
import com.obvilio.vonatdroid.sys.DEFAULT_LAT
import com.obvilio.vonatdroid.sys.DEFAULT_LON
import com.obvilio.vonatdroid.sys.Observer
import com.obvilio.vonatdroid.sys.PREF_KEY_MAP
import com.obvilio.vonatdroid.ui.map.VehicleOverlay.MarkerMode

import java.util.concurrent.atomic.AtomicBoolean

import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MapFragment : Fragment(), Observer {
    /**
     * Built anew on each onResume and removed in onPause, so it is uninitialised until the first
     * resume; code that touches it earlier throws, and the exception is caught and logged.
     */
    private lateinit var vehicleOverlay: VehicleOverlay

    /**
     * Stays null if onCreateView had no application context; jumpToLocation and
     * jumpToCurrentLocation then do nothing.
     */
    private var myLocationOverlay: MyLocationNewOverlay? = null
    private lateinit var map: MapView
    private lateinit var binding: FragmentMapBinding
    /**
     * Gets the tile source and marker mode refresh calls, and supplies the search query text shown
     * in the result rows.
     */
    private val menuProvider = SearchMenuProvider(this)
    var copyrightOverlay: CopyrightOverlay? = null
    /**
     * The extra tile layer most recently put on the map; remembered so the next updateTileSource
     * can take it off again.
     */
    private var currentOverlay: TilesOverlay? = null
    /**
     * Position in tileSources, persisted under "tile_source"; the stored value only means the same
     * source while the list keeps its current order.
     */
    internal var tileSourceIndex=0
    private lateinit var mainHandler: Handler
    /**
     * Registered in onCreate and removed in onDestroy, so it outlives the view; it only reads
     * allVehicles and skips updates whose list is null.
     */
    private val positionUpdater =
        Observer {
            try {
                if (it is VehicleLiveData) {
                    it.allVehicles?.let { items ->
                        vehicleOverlay.update(items)
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, null, ex)
            }
        }


    /**
     * Read from the fragment arguments on every resume and cleared by update once that train is
     * found, so the map centres on it only once per resume.
     */
    var trainNumber : String? = null


    /**
     * Index into MarkerMode.values(), persisted under the "data_source" key.
     */
    private var markerModeIndex = 0
    internal var markerMode: MarkerMode? = null
    private var mapResultAdapter: MapResultAdapter? = null
    internal var mapSearchResult: MapSearchResult? = null

    /**
     * Fills tileSources in a fixed order: 0 TUHU, 1 OpenRailwayMap, 2 OpenTopo, 3 google. If a
     * constructor throws, the list keeps only the entries added before it.
     */
    private fun createTileSources(context: Context?) {
        try {
            val opentuHu =
                MapTileSource(
                    XYTileSource(
                        "TUHU", 0, 18, 256, ".png",
                        Array(3) { "https://c.map.turistautak.hu/tiles/turistautak/" }
                    ), "TUHU", null
                )

            val openTopo =
                MapTileSource(
                    XYTileSource(
                        "OpenTopo", 0, 18, 256, ".png",
                        Array(3) { "https://b.tile.opentopomap.org/" }
                    ), "OpenTopo", null
                )

            // The railway layer gets its own tile provider, so its tiles load separately from
            // those of the base map.
            val tp = MapTileProviderBasic(context)
            tp.tileSource =
                OpenRailwayMapProvider(
                    "OpenRailwayMap", 0, 16, 256, ".png",
                    arrayOf("tiles.example")
                )

            val overlay = TilesOverlay(tp, context)
            // A transparent loading background keeps the base map visible under railway tiles that
            // have not loaded yet.
            overlay.loadingBackgroundColor = Color.TRANSPARENT

            // OpenRailwayMap is the only entry with an overlay: MAPNIK tiles as the base, with the
            // railway layer drawn on top.
            val openrailwaymap = MapTileSource(TileSourceFactory.MAPNIK, "OpenRailwayMap", overlay)

            val google =
                MapTileSource(
                    GoogleMapProvider(
                        "google", 0, 19, 256, ".png",
                        arrayOf("http://mt3.google.com", "http://mt3.google.com", "http://mt3.google.com", "http://mt3.google.com")
                    ), "google", null
                )

            tileSources.add(opentuHu)
            tileSources.add(openrailwaymap)
            tileSources.add(openTopo)
            tileSources.add(google)
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Makes tileSources[index] the map's base source and swaps the extra layer. Any exception,
     * including an out-of-range index, is caught and logged.
     */
    private fun updateTileSource(index: Int) {
        try {
            tileSourceIndex = index
            val ts = tileSources[index]
            map.setTileSource(ts.base)


            //a korábbi réteg eltávolítása, majd ha van új réteg, hozzáadás
            currentOverlay?.let {
                map.overlays.remove(it)
            }
            ts.overlay?.let {
                // Inserted at position 0 so it is drawn before the later overlays (location,
                // compass, scale bar, vehicles) and sits beneath them.
                map.overlays.add(0, it)
                currentOverlay = it
            }

            if (ts.name == "OpenRailwayMap") {
                if (copyrightOverlay == null) {
                    copyrightOverlay = CopyrightOverlay(context).apply {
                        setCopyrightNotice("© OpenStreetMap contributors, Service by http://www.openrailwaymap.org")
                    }
                    map.overlays.add(copyrightOverlay)
                }
            }
            menuProvider.updateTileSource()
            Log.i(TAG, "tile source is set to:" + index + "/" + tileSources[index].name)
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    internal val tileSources = ArrayList<MapTileSource>()

    /**
     * Cycles through the sources; with four entries, index 3 wraps to 0.
     */
    internal fun setNextTileSource() {
        try {
            tileSourceIndex++
            if (tileSourceIndex >= tileSources.size)
                tileSourceIndex = 0
            updateTileSource(tileSourceIndex)
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * An out-of-range index is ignored and the previous markerModeIndex is applied again; for
     * example, a stored value of 7 with three modes keeps the current mode.
     */
    private fun updateMarkerMode(index: Int) {
        try {
            if (index >= 0 && index < MarkerMode.values().size)
                markerModeIndex = index
            val mode = MarkerMode.values()[markerModeIndex]
            vehicleOverlay.setMarkerMode(mode)
            markerMode = mode
            menuProvider.updateMarkerMode()
            Log.i(TAG, "marker mode is set to:" + markerModeIndex + "/" + MarkerMode.values()[markerModeIndex])
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    internal fun setNextMarkerMode() {
        try {
            // updateMarkerMode dereferences vehicleOverlay, so nothing is cycled before the first
            // onResume has built it.
            if (::vehicleOverlay.isInitialized) {
                markerModeIndex++
                if (markerModeIndex >= MarkerMode.values().size)
                    markerModeIndex = 0
                updateMarkerMode(markerModeIndex)
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Does nothing until the location overlay has a fix.
     */
    internal fun jumpToCurrentLocation() {
        try {
            myLocationOverlay?.let {
                it.myLocation?.let {
                    map.controller.animateTo(it)
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Zooms to a fixed level of 17 and then animates to the point; it only acts when the location
     * overlay exists.
     */
    private fun jumpToLocation(latitude: Double, longitude: Double) {
        try {
            myLocationOverlay?.let {
                val pt = GeoPoint(latitude, longitude)
                map.controller.zoomTo(17.0)
                map.controller.animateTo(pt)
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Called from onPause, so the state is saved each time the fragment leaves the screen.
     */
    private fun storeSettings() {
        try {
            val center = map.mapCenter
            val sharedPref =
                activity?.getSharedPreferences(PREF_KEY_MAP, Context.MODE_PRIVATE)
            sharedPref?.let {
                var editor = sharedPref.edit()
                // clear() removes every key in this preferences file, so only the five values
                // written below survive.
                editor.clear()
                // Stored as floats, so coordinates and zoom lose precision compared with the
                // Double values.
                editor.putFloat("lon", center.longitude.toFloat())
                editor.putFloat("lat", center.latitude.toFloat())
                editor.putFloat("zoom", map.zoomLevelDouble.toFloat())
                editor.putInt("tile_source", tileSourceIndex)
                editor.putInt("data_source", markerModeIndex)
                editor.apply()
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Percentage of counted vehicles whose delay is under 6. A vehicle counts only if it has a
     * valid delay, is a passenger train or HEV, and has a non-empty train number. For example,
     * delays 0, 3, 5 and 12 give 3 * 100.0 / 4 = 75.0. Returns null for a null list or when
     * nothing counts.
     */
    private fun getPunctuality(items: List<MappedVehicle>?) : Double? {
        try {
            items?.let {
                var cntAll = 0
                var cntPunctual = 0
                items.forEach {
                    it.validDelay?.let { delay ->
                        if ((it.trainType == MappedVehicle.TrainType.PASSENGER || it.isHEV) && !it.trainNumber.isNullOrEmpty()) {
                            if (delay < 6)
                                cntPunctual++
                            cntAll++
                        }
                    }
                }
                if (cntAll > 0)
                    return cntPunctual * 100.0 / cntAll
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
        return null
    }

    /**
     * Gates the bottom sheet: results are only shown while this is true. onPause sets it to false,
     * and it is read inside runnables posted to the UI thread.
     */
    internal val canShowBottomView = AtomicBoolean(false)

    /**
     * Handed to each new VehicleOverlay and cleared before one is built in onResume.
     */
    private val items = ArrayList<VehicleOverlayItem>() //the list for overlay items
    /**
     * Backs mapResultAdapter; replaced in place so the adapter keeps the same list reference.
     */
    private val searchResultItems = ArrayList<MappedVehicle>() //the list for the search result adapter

    private val gestureListener =
        object : ItemizedIconOverlay.OnItemGestureListener<VehicleOverlayItem> {

            // Returning true consumes long presses after they are logged.
            override fun onItemLongPress(index: Int, item: VehicleOverlayItem?): Boolean {
                Log.i(TAG, "longclicked item:" + index)
                return true
            }

            // Returning false leaves single taps unhandled here, so they go on to other handlers.
            override fun onItemSingleTapUp(index: Int, item: VehicleOverlayItem?): Boolean {
                return false
            }
        }

    /**
     * The work is posted with runOnUiThread because the list and the adapter must be changed on
     * the UI thread. A null list, or a hidden sheet, gives an empty list and a count of 0 with no
     * punctuality figure.
     */
    private fun setResultListItems(list: List<MappedVehicle>?) {
        try {
            if (activity != null) {
                var host = activity as MainActivity
                host.runOnUiThread {
                    try {
                        searchResultItems.clear()
                        if (list != null && canShowBottomView.get()) {
                            searchResultItems.addAll(list)
                            host.setBottomSheetResults(list.size, getPunctuality(list))
                        } else {
                            if (canShowBottomView.get()) {
                                Log.i("TAG", "bottom sheet visible")
                            }
                            host.setBottomSheetResults(0, null)
                        }
                        // While the search is open its text is shown in bold in the rows.
                        if (canShowBottomView.get())
                            this.mapResultAdapter!!.setSearchText(menuProvider.searchView.query.toString())
                        this.mapResultAdapter!!.notifyDataSetChanged()
                        // Visibility is only changed when it differs from canShowBottomView, so
                        // repeated data updates do not keep re-showing the sheet.
                        if (host.getBottomSheetVisibility() != canShowBottomView.get())
                            host.setBottomSheetVisibility(canShowBottomView.get(), list.isNullOrEmpty())
                    } catch (ex: Exception) {
                        Log.i(TAG, null, ex)
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Does nothing unless a "lon" value was stored, so the first run keeps the view set in
     * onCreateView. Zoom defaults to 12 when no zoom is stored.
     */
    private fun setInitialLocation() {
        try {
            val sharedPref =
                activity?.getSharedPreferences(PREF_KEY_MAP, Context.MODE_PRIVATE)
            sharedPref?.let {
                if (sharedPref.contains("lon")) {
                    Log.i(TAG, "setting stored zoom:" + sharedPref.getFloat("zoom", 12.0F))
                    map.controller.setZoom(sharedPref.getFloat("zoom", 12.0F).toDouble())
                    val lon = sharedPref.getFloat("lon", DEFAULT_LON).toDouble()
                    val lat = sharedPref.getFloat("lat", DEFAULT_LAT).toDouble()
                    val pt = GeoPoint(lat, lon)
                    Log.i(TAG, "moving to stored location:" + lon + "," + lat)

                    // the stored location is only used within 600 km of Budapest
                    val budapest = GeoPoint(47.497912, 19.040235)
                    // distanceToAsDouble gives metres, so 600000.0 is 600 km; a stored point
                    // farther away than that is replaced by Budapest.
                    if (budapest.distanceToAsDouble(pt) < 600000.0) {
                        Log.i(TAG, "using saved location")
                        map.controller.setCenter(pt)
                    }
                    else {
                        Log.i(TAG, "jumping to budapest")
                        map.controller.setCenter(budapest)
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Falls back to source 0 when there is no activity, no stored key or a stored index outside
     * tileSources, for example 5 with four sources.
     */
    private fun setInitialTileSource() {
        try {
            val sharedPref =
                activity?.getSharedPreferences(PREF_KEY_MAP, Context.MODE_PRIVATE)
            sharedPref?.let {
                if (sharedPref.contains("tile_source")) {
                    var tile_source = sharedPref.getInt("tile_source", 0)
                    Log.i(TAG, "setting last tile source:" + tile_source)
                    if (tile_source < 0 || tile_source >= tileSources.size)
                        tile_source = 0
                    updateTileSource(tile_source)
                } else
                    updateTileSource(0)
            } ?: run {
                updateTileSource(0)
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * With no activity or no stored value, mode 0 is used; stored values out of range are handled
     * in updateMarkerMode.
     */
    private fun setInitialMarkerMode() {
        try {
            val sharedPref =
                activity?.getSharedPreferences(PREF_KEY_MAP, Context.MODE_PRIVATE)
            sharedPref?.let {
                if (sharedPref.contains("data_source"))
                    updateMarkerMode(sharedPref.getInt("data_source", 0))
                else
                    updateMarkerMode(0)
            } ?: run {
                updateMarkerMode(0)
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Builds the tile sources and registers positionUpdater before any view exists; the handler is
     * created on the main looper.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            createTileSources(context)
            (activity as MainActivity).vehicleLiveData.addObserver(positionUpdater)
            mainHandler = Handler(Looper.getMainLooper())
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Builds the map overlays in this order: location, compass, scale bar. The search result and
     * adapter are wired to the activity's bottom sheet, and the fragment registers itself as an
     * observer of the vehicle data. All of this is skipped if no application context is available.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentMapBinding.inflate(inflater, container, false)
        val root: View = binding.root

        try {
            map = binding.map
            activity?.applicationContext?.let {
                mapSearchResult = MapSearchResult(menuProvider, (activity as MainActivity).vehicleLiveData)
                (activity as MainActivity).vehicleLiveData.addObserver(this@MapFragment)
                mapResultAdapter = MapResultAdapter(it, R.layout.map_search_result_row, searchResultItems, map)
                (activity as MainActivity).binding.bottomSheetSearchResultListView.adapter = mapResultAdapter

                // The custom provider passes each GPS fix on to the vehicle data and the result
                // adapter, so the location overlay has to be created after mapResultAdapter.
                myLocationOverlay = MyLocationNewOverlay(
                        LocationProvider(
                            it,
                            (activity as MainActivity).vehicleLiveData,
                                mapResultAdapter!!
                        ),
                    map
                )
                myLocationOverlay?.enableMyLocation()
                // Follow mode is off, so new fixes do not move the map; jumpToCurrentLocation
                // recentres it only on request.
                myLocationOverlay?.disableFollowLocation()
                myLocationOverlay?.isDrawAccuracyEnabled = true
                myLocationOverlay?.myLocationProvider
                map.overlays.add(myLocationOverlay)

                val compassOverlay =
                    CompassOverlay(it, InternalCompassOrientationProvider(it), map)
                compassOverlay.enableCompass()
                map.overlays.add(compassOverlay)

                val dm: DisplayMetrics = it.resources.displayMetrics
                val scaleBarOverlay = ScaleBarOverlay(map)
                scaleBarOverlay.setCentred(true)
                // With centring on, an x offset of half the screen width places the scale bar in
                // the middle, 10 pixels from the top.
                scaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10)
                map.overlays.add(scaleBarOverlay)

                // Starting view only; onResume replaces it with the stored position when there is
                // one.
                map.controller.setZoom(9.5)
                map.controller.setCenter(GeoPoint(47.0, 19.0))
                map.setMultiTouchControls(true)

                map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            // The menu is tied to the view lifecycle and is only shown while the fragment is
            // RESUMED.
            activity?.addMenuProvider(menuProvider, viewLifecycleOwner, Lifecycle.State.RESUMED)
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * The tile source is restored before the vehicle overlay is built. The marker mode is restored
     * last because it needs that overlay.
     */
    override fun onResume() {
        try {
            Log.i(TAG, "onResume");
            super.onResume()
            setInitialLocation()
            setInitialTileSource()
            map.onResume()

            // Read again on every resume, so the requested train is searched for afresh after each
            // return to this screen.
            trainNumber = arguments?.getString(ARG_TRAIN_NO)

            activity?.applicationContext?.let {
                items.clear()
                // Added last, after the tile layer and fixed overlays, so the vehicle markers are
                // drawn above them.
                vehicleOverlay = VehicleOverlay(this, it, items, gestureListener)
                map.overlays.add(vehicleOverlay)
            }
            (activity as MainActivity).startVehicleDataProvider(15)
            (activity as MainActivity).vehicleLiveData.requestUpdate(this)
            (activity as MainActivity).binding.globalProgressBar.visibility = View.GONE

            setInitialMarkerMode()
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Reverses onResume: removes the vehicle overlay, stops the data provider and hides the sheet,
     * then saves the map state before the map view pauses.
     */
    override fun onPause() {
        try {
            Log.i(TAG, "onPause");
            super.onPause()
            map.overlays.remove(vehicleOverlay)
            (activity as MainActivity).stopVehicleDataProvider()
            canShowBottomView.set(false)
            (activity as MainActivity).setBottomSheetVisibility(false)
            storeSettings()
            map.onPause()
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    override fun onDestroyView() {
        try {
            super.onDestroyView()
            // Pairs with the addObserver in onCreateView.
            (activity as MainActivity).vehicleLiveData.removeObserver(this)
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    override fun onDestroy() {
        try {
            super.onDestroy()
            // Pairs with the addObserver in onCreate.
            (activity as MainActivity).vehicleLiveData.removeObserver(positionUpdater)
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Non-null data that is not VehicleLiveData is ignored; null data clears the result list.
     */
    override fun update(data: Any?) {
        try {
            if (data != null) {
                (data as? VehicleLiveData)?.let {
                    setResultListItems(it.filteredVehicles)

                    val s = trainNumber
                    if (!s.isNullOrEmpty() && it.allVehicles != null) {
                        // If the train is not in the current list, trainNumber is kept and the
                        // search is tried again on the next update.
                        val veh = it.allVehicles!!.firstOrNull {
                            it.trainNumber == s
                        }
                        if (veh != null) {
                            Log.i(TAG, "jumping to train " + trainNumber + " at " + veh.latitude + ";" + veh.longitude)
                            jumpToLocation(veh.latitude, veh.longitude)
                            // Cleared so later updates do not pull the map back to this train.
                            trainNumber = null
                        } else {
                            Log.i(TAG, "location of train " + trainNumber + " not found")
                        }

                    }
                }
            } else {
                setResultListItems(null)
            }
        } catch (ex: Exception) {
            Log.e(TAG, null, ex)
        }
    }

    /**
     * Calls the base class first so the location overlay still receives the fix, then passes it on
     * to the vehicle data and the result adapter.
     */
    class LocationProvider(context: Context?, private val vehicleLiveData: VehicleLiveDataProvider, private val adapter: MapResultAdapter ) :
            GpsMyLocationProvider(context) {
        override fun onLocationChanged(location: Location) {
            try {
                super.onLocationChanged(location)
                vehicleLiveData.setCurrentLocation(location)
                adapter.setCurrentLocation(location)
            } catch (ex: Exception) {
                Log.e(TAG, null, ex)
            }
        }
    }

    companion object {
        private const val TAG = "MapFragment"
        /**
         * Argument key for the train number that the map centres on after resume.
         */
        const val ARG_TRAIN_NO = "TrainNo"
    }
}
