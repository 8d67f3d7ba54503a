/*
 * Keeps one map marker per vehicle key and draws and opens popups for those markers. update
 * reconciles the shared items list, which the superclass also holds, against a complete vehicle
 * list, with trainIdToOverlayItem indexing the same items by key. draw renders the items that lie
 * inside a slightly enlarged viewport, and a tap on an item opens a popup. update and draw both
 * synchronize on items, and populate runs after each change so the superclass picks up the new
 * list.
 */
package com.obvilio.vonatdroid.ui.map

import android.content.Context
import android.graphics.Canvas
import android.util.Log
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ItemizedIconOverlay

class VehicleOverlay(
    private val fragment: MapFragment,
    private val context: Context,
    private val items: java.util.ArrayList<VehicleOverlayItem>,
    private val gestureListener: ItemizedIconOverlay.OnItemGestureListener<VehicleOverlayItem>
) :
        ItemizedIconOverlay<VehicleOverlayItem>(context, items, gestureListener) {
    /**
     * Set by setMarkerMode; draw passes true as the last item.draw argument only when this is
     * VEHICLE.
     */
    private var markerMode: MarkerMode = MarkerMode.TRAIN

    /**
     * Mapping between items and their string IDs.
     */
    private var trainIdToOverlayItem: HashMap<String, VehicleOverlayItem> = HashMap()

    init {
        mOnItemGestureListener = gestureListener
    }

    fun setMarkerMode(newMarkerMode: MarkerMode) {
        try {
            markerMode = newMarkerMode
            // populate refreshes the overlay under the new mode; any exception is logged and
            // swallowed.
            populate()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Updates the overlay contents based on a new (complete!) vehicle list.
     * Removes items for vehicles that did not appear in the new list.
     */
    fun update(newVehicles: Collection<MappedVehicle>) {
        try {
            synchronized(items) {
                // Starts with every shown key, and each key found in the new list is removed from
                // it. Example: shown {A, B} and new list {B, C} leave {A} here, which is deleted
                // below, while C gets a new item.
                val oldTrains: MutableSet<String> =
                        java.util.HashSet(trainIdToOverlayItem.keys)

                for (v in newVehicles) {
                    // A new vehicle object under a shown key replaces that key's item, so the
                    // marker follows the object the provider now updates.
                    val shown = trainIdToOverlayItem[v.key]
                    // The check uses reference identity, so an equal but distinct object still
                    // counts as new, while the same object keeps its item.
                    if (shown != null && shown.vehicle !== v) {
                        items.remove(shown)
                        trainIdToOverlayItem.remove(v.key)
                        // The key is handled again just below, so it must not count as stale.
                        oldTrains.remove(v.key)
                    }
                    if (!trainIdToOverlayItem.containsKey(v.key)) {
                        val i =
                                VehicleOverlayItem(
                                        context,
                                        v,
                                        v.key,
                                        v
                                )

                        trainIdToOverlayItem[v.key] = i

                        // The item enters the superclass list only when that list exists. Items
                        // without a train number go to index 0, so draw, which walks items in
                        // order, paints them before the numbered ones.
                        if (mItemList != null) {
                            if (!v.trainNumber.isNullOrEmpty()) {
                                addItem(i)
                            } else {
                                addItem(0, i)
                            }
                        }
                    } else {
                        oldTrains.remove(v.key)
                    }
                }

                // Each key still here was absent from the new list, so its item leaves both the
                // list and the map.
                for (oldTrain in oldTrains) {
                    val o: VehicleOverlayItem? = trainIdToOverlayItem[oldTrain]
                    @Suppress("UNCHECKED_CAST")
                    (items as MutableCollection<VehicleOverlayItem?>).remove(o)
                    trainIdToOverlayItem.remove(oldTrain)
                }
            }

            populate()
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    override fun draw(canvas: Canvas?, mapView: MapView?, shadow: Boolean) {
        if (canvas == null || mapView == null) return

        try {
            val cx = mapView.mapCenter.longitude
            val cy = mapView.mapCenter.latitude

            // Each span is widened by 10% so markers just past the edge still draw. For example, a
            // 0.2° latitude span becomes 0.22, which accepts cy ± 0.11.
            val latSpan = mapView.latitudeSpanDouble * 1.1
            val lonSpan = mapView.longitudeSpanDouble * 1.1

            if (!shadow) {
                synchronized(items) {
                    for (item: VehicleOverlayItem in items) {
                        // Viewport control of items
                        if (item.vehicle.latitude >= cy - latSpan / 2 &&
                                        item.vehicle.latitude < cy + latSpan / 2 &&
                                        item.vehicle.longitude >= cx - lonSpan / 2 &&
                                        item.vehicle.longitude < cx + lonSpan / 2
                        ) {
                            // If the projection or its result is null, the item is skipped.
                            val markerPoint = mapView.projection?.toPixels(item.vehicle, null)

                            if (markerPoint != null) {
                                item.draw(
                                        mapView.zoomLevelDouble,
                                        markerPoint,
                                        canvas,
                                        false,
                                        markerMode == MarkerMode.VEHICLE
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(javaClass.name, e.toString())
        }
    }

    /**
     * Returns true only when the popup was shown. A null item or a failed show returns false.
     */
    override fun onSingleTapUpHelper(index: Int, item: VehicleOverlayItem?, mapView: MapView?) = if(item == null) false else try {
        TrainPopup().newInstance(item.vehicle)
                .show(fragment.childFragmentManager, "TrainPopup")
        true
    } catch (e: Exception) {
        Log.e(TAG, null, e)
        false
    }

    enum class MarkerMode {
        TRAIN,
        VEHICLE
    }

    companion object {
        private const val TAP_SIZE = 17

        private const val TAG = "VehicleOverlay"
    }
}
