/*
 * Builds tile URLs for an osmdroid XYTileSource and turns each tile index back into the longitude
 * and latitude of the tile's north-west corner using the inverse Web Mercator formula.
 */
package com.obvilio.vonatdroid.ui.map

import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.MapTileIndex

class OpenRailwayMapProvider(name: String?, zoomMinLevel: Int, zoomMaxLevel: Int, tileSizePixels: Int, imageFilenameEnding: String?, baseUrl: Array<String>?) : XYTileSource(name, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, baseUrl) {
    override fun getTileURLString(mapTileIndex: Long): String {
        val z = MapTileIndex.getZoom(mapTileIndex)
        val x = MapTileIndex.getX(mapTileIndex)
        val y = MapTileIndex.getY(mapTileIndex)
        // For example, at z=11 the tile count is 2048, and x=1024 gives a longitude of
        // 1024/2048*360-180 = 0. Row y=0 gives atan(sinh(π)), about 85.05° latitude.
        val tileCount = Math.pow(2.0, z.toDouble())
        val longitude = x / tileCount * 360 - 180
        val mercatorY = (1.0 - y * 2.0 / tileCount) * Math.PI
        val latitude = Math.toDegrees(Math.atan(Math.sinh(mercatorY)))
        // at higher zoom levels only tiles inside the served area are requested
        if (z >= 11 && (longitude >= 24 || latitude < 45 || longitude < 14 || latitude > 49)) return ""
        return "http://maptiles.example/map.php?z=$z&x=$x&y=$y"
    }
}
