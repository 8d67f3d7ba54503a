/*
 * Holds, without change after construction, an osmdroid online tile source, its name and an
 * optional tiles overlay, which may be null.
 */
package com.obvilio.vonatdroid.ui.map

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.views.overlay.TilesOverlay

class MapTileSource {
    val base: OnlineTileSourceBase
    val name: String
    val overlay: TilesOverlay?

    constructor(base: OnlineTileSourceBase, name: String, overlay: TilesOverlay?) {
        this.base = base
        this.name = name
        this.overlay = overlay
    }
}
