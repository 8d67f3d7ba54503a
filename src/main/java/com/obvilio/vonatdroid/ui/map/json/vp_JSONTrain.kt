package com.obvilio.vonatdroid.ui.map.json

/**
 * Delay and coordinates stay as text; callers must parse them and handle null.
 */
class vp_JSONTrain {
    var Delay: String? = null
        private set
    var ElviraID: String? = null
        private set
    var Lat: String? = null
        private set
    var Lon: String? = null
        private set
    var Relation: String? = null
        private set
    var TrainNumber: String? = null
        private set
}
