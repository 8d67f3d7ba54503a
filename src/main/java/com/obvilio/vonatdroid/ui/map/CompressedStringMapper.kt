/*
 * Exposes a vehicle's EMIGCompressedString as a reusable function object.
 */
package com.obvilio.vonatdroid.ui.map

object CompressedStringMapper : Function1<MappedVehicle, String> {
    override fun invoke(item: MappedVehicle): String {
        return item.EMIGCompressedString
    }
}
