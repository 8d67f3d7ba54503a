/*
 * Builds each map tile's URL by putting the tile's x, y and zoom after the tile source's base URL.
 * This replaces the default path scheme of osmdroid's XYTileSource.
 */
package com.obvilio.vonatdroid.ui.map

import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.MapTileIndex

class GoogleMapProvider(name: String?, zoomMinLevel: Int, zoomMaxLevel: Int, tileSizePixels: Int, imageFilenameEnding: String?, baseUrl: Array<String>?) : XYTileSource(name, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, baseUrl) {
    override fun getTileURLString(mapTileIndex: Long): String {
        val z = MapTileIndex.getZoom(mapTileIndex)
        val x = MapTileIndex.getX(mapTileIndex)
        val y = MapTileIndex.getY(mapTileIndex)
        // For example, tile x=3, y=5 at zoom 10 gives "<baseUrl>/vt/lyrs=m&x=3&y=5&z=10".
        return "$baseUrl/vt/lyrs=m&x=$x&y=$y&z=$z"
    }
}
