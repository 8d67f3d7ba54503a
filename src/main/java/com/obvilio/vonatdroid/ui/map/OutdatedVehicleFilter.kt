/*
 * Predicate over map entries that is true when the entry's vehicle reports itself outdated.
 */
package com.obvilio.vonatdroid.ui.map

object OutdatedVehicleFilter : Function1<Map.Entry<String, MappedVehicle>, Boolean> {
        override fun invoke(item: Map.Entry<String, MappedVehicle>): Boolean {
            return item.value.outdated()
        }
    }
