/*
 * One train entry of nullable strings, including position and delay, readable from outside but
 * assignable only inside this class.
 */
package com.obvilio.vonatdroid.ui.map.json

class vp_JSONTrain {
    var delay: String? = null
        private set
    var ElviraID: String? = null
        private set
    var lat: String? = null
        private set
    var lon: String? = null
        private set
    var relation: String? = null
        private set
    var trainNumber: String? = null
        private set
}
