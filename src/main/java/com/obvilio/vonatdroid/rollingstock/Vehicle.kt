/*
 * Describes one rolling-stock entry. The -1 bounds it gets by default make Rollingstock.get match
 * it for any serial.
 */
package com.obvilio.vonatdroid.rollingstock

class Vehicle(val type: Type, val name: String, val uic: String, val minSerialNo: Int = -1, val maxSerialNo: Int = -1) {

    enum class Type {SUBURBAN_EMU, LONG_DISTANCE_EMU, LIGHT_DMU, DMU, ELECTRIC_LOCOMOTIVE, DIESEL_LOCOMOTIVE, TRAM_TRAIN, DRIVING_TRAILER, OTHER }
}
