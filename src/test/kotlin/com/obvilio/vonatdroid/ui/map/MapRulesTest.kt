/*
 * Robolectric tests of the map's vehicle rules. They cover which of the EMIG and Vonatinfo records
 * gives the position, the cut-offs for liveness and validity, round trips of the archive and relay
 * strings, names, types and filtering, rolling-stock lookups, and marker colours and titles. They
 * also check the archive restore and the relay read-back. Vehicles come from two helpers with
 * fixed defaults around one shared timestamp, so each test changes only the field it checks.
 * Private members are reached by reflection, so their names and signatures are part of what these
 * tests rely on.
 */
package com.obvilio.vonatdroid.ui.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import com.obvilio.vonatdroid.MainActivity
import com.obvilio.vonatdroid.inBudapest
import com.obvilio.vonatdroid.rollingstock.Rollingstock
import com.obvilio.vonatdroid.rollingstock.Vehicle
import com.obvilio.vonatdroid.startApp
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapRulesTest {
    /**
     * One timestamp serves the whole test instance. Ages are measured from it, while liveness is
     * judged against the real clock a moment later.
     */
    private val now = LocalDateTime.now()

    /**
     * Coordinates are given in millionths of a degree: 47_500_000 reads back as latitude 47.5. The
     * defaults are a heading of 90 and a speed of 10.
     */
    private fun emig(uic: String? = "945553420072", trainNumber: String? = "2612", type: String? = "S", at: LocalDateTime = now) =
        MappedVehicle.fromEMIG("m1", uic, trainNumber, 47_500_000, 19_000_000, 90, 10, type, at)

    /**
     * The Vonatinfo record's id is "VI" plus the train number. Its position is 47.6, 19.1 and its
     * delay defaults to 7.
     */
    private fun vonatinfo(trainNumber: String = "2612", delay: Int? = 7, at: LocalDateTime = now) =
        MappedVehicle.fromVonatinfo("VI$trainNumber", 47_600_000, 19_100_000, trainNumber, "Budapest-Nyugati", "Vác", delay, at)

    @Test
    fun positionComesFromEmigUnlessVonatinfoIsAMinuteNewer() {
        // A Vonatinfo record 30 s newer than EMIG does not take over the position, but one 90 s
        // newer does.
        val v = emig()
        v.updateFromVonatinfo(vonatinfo(at = now.plusSeconds(30)))
        assertEquals(47.5, v.latitude, 1e-9)
        assertEquals(MappedVehicle.PositionSource.EMIG, v.getPositionSource())
        v.updateFromVonatinfo(vonatinfo(at = now.plusSeconds(90)))
        assertEquals(47.6, v.latitude, 1e-9)
        assertEquals(19.1, v.longitude, 1e-9)
        assertEquals(MappedVehicle.PositionSource.VONATINFO, v.getPositionSource())
        // a source without a valid position is never chosen
        assertEquals(47.6, vonatinfo().latitude, 1e-9)
        assertEquals(47.5, emig().latitude, 1e-9)
    }

    @Test
    fun livenessSpeedHeadingAndDelay() {
        assertTrue(emig().isLiveFromEMIG)
        // EMIG data four minutes old is not live on its own. A fresh Vonatinfo update makes the
        // same vehicle live.
        assertFalse(emig(at = now.minusMinutes(4)).live())
        assertTrue(emig(at = now.minusMinutes(4)).also { it.updateFromVonatinfo(vonatinfo()) }.live())
        assertEquals(90, emig().validHeading)
        // At 100 s old the speed is already null.
        assertNull(emig(at = now.minusSeconds(100)).validSpeed)
        // A record at 1, 1 with speed 0 gives no heading, while the default record moving at 10
        // keeps its 90.
        assertNull(MappedVehicle.fromEMIG("m", "945553420072", "1", 1, 1, 90, 0, "S", now).validHeading)
        assertEquals(7, vonatinfo().validDelay)
        assertNull(vonatinfo(delay = null).validDelay)
        // The limit for outdated lies somewhere between 2 and 20 hours of age.
        assertTrue(emig(at = now.minusHours(20)).outdated())
        assertFalse(emig(at = now.minusHours(2)).outdated())
    }

    @Test
    fun archiveAndRelayStringsRoundTrip() {
        val v = emig()
        // The archive string must bring back the id, train number and UIC unchanged.
        val archived = MappedVehicle.fromArchiveString(v.getArchiveString()!!)!!
        assertEquals(listOf("m1", "2612", "945553420072"), listOf(archived.id, archived.trainNumber, archived.uic))
        // An archived entry 18 hours old reads back as null.
        assertNull(MappedVehicle.fromArchiveString(emig(at = now.minusHours(18)).getArchiveString()!!))
        // A vehicle without a train number produces no archive string.
        assertNull(emig(trainNumber = null).getArchiveString())
        // A string with too few "^"-separated fields gives null rather than throwing.
        assertNull(MappedVehicle.fromArchiveString("m1^2612"))
        // The relay string is read back with a receive time, and the key, train number, position,
        // heading and EMIG type must all survive.
        val relayed = MappedVehicle.fromEMIGCompressedString(v.EMIGCompressedString, now)!!
        assertEquals(listOf(v.key, v.trainNumber, v.latitude, v.validHeading, v.typeInEMIG),
            listOf(relayed.key, relayed.trainNumber, relayed.latitude, relayed.validHeading, relayed.typeInEMIG))
        // a vehicle without UIC or EMIG type comes back without them
        val bare = MappedVehicle.fromEMIGCompressedString(emig(uic = null, type = null).EMIGCompressedString, now)!!
        // Without a UIC the key is "N" plus the train number. The type is still PASSENGER, taken
        // from train number 2612 alone.
        assertEquals(listOf("N2612", null, null, MappedVehicle.TrainType.PASSENGER), listOf(bare.key, bare.uic, bare.typeInEMIG, bare.trainType))
    }

    @Test
    fun vehicleNamesTypesAndFilter() {
        val v = emig()
        v.updateFromVonatinfo(vonatinfo())
        // The display value joins the type and serial number from the UIC with the name, then the
        // route from Vonatinfo.
        assertEquals("5342 007 (Talent) Budapest-Nyugati - Vác", v.displayValue)
        assertEquals(Vehicle.Type.SUBURBAN_EMU, v.type)
        // Filtering ignores case and matches both the name and the train number.
        assertTrue(v.fitsFilter("talent"))
        assertTrue(v.fitsFilter("2612"))
        assertFalse(v.fitsFilter("Taurus"))
        assertEquals("N2612", vonatinfo().key)
        // With an empty train number, EMIG type "T" makes the vehicle freight.
        assertEquals(MappedVehicle.TrainType.FREIGHT, emig(trainNumber = "", type = "T").trainType)
        // From Vonatinfo the train number alone decides: 35000 is passenger, 40000 freight and
        // 25000 unknown.
        assertEquals(MappedVehicle.TrainType.PASSENGER, vonatinfo("35000").trainType)
        assertEquals(MappedVehicle.TrainType.FREIGHT, vonatinfo("40000").trainType)
        assertEquals(MappedVehicle.TrainType.UNKNOWN, vonatinfo("25000").trainType)
    }

    @Test
    fun rollingstockLookups() {
        // Lookups depend on the serial too: the same type number gives a name for serial 250 and
        // null for 550. A null serial is also accepted.
        assertEquals("Kissamu/Bmxt", Rollingstock.get("8005", "250")!!.name)
        assertNull(Rollingstock.get("8005", "550"))
        assertEquals("Samu/BV", Rollingstock.get("9076", null)!!.name)
        assertEquals("Papagáj", Rollingstock.get("0432", "1")!!.name)
        assertNull(Rollingstock.get("9999", "1"))
    }

    /**
     * Draws one marker centred at (30, 30) on a white 60×60 bitmap and samples the centre pixel,
     * so the result is the marker's fill blended over white.
     */
    private fun markerColour(v: MappedVehicle, asVehicle: Boolean): Int {
        val bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        VehicleOverlayItem(RuntimeEnvironment.getApplication(), v, v.key, v).draw(7.0, Point(30, 30), Canvas(bitmap), false, asVehicle)
        return bitmap.getPixel(30, 30)
    }

    /**
     * Blends a colour over white at alpha a, channel by channel, as (c·a + 255·(255−a))/255. For
     * example, a=220 and c=205 give (45100 + 8925)/255 = 211 in integer division.
     */
    private fun blended(a: Int, r: Int, g: Int, b: Int) =
        Color.rgb((r * a + 255 * (255 - a)) / 255, (g * a + 255 * (255 - a)) / 255, (b * a + 255 * (255 - a)) / 255)

    /**
     * Allows up to 2 per channel for rounding in the drawing, and does not compare alpha.
     */
    private fun assertColour(expected: Int, actual: Int) =
        assertTrue("%08x vs %08x".format(expected, actual), listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(expected) - it(actual)) <= 2 })

    @Test
    fun markerColourByDelayInTrainModeAndByTypeInVehicleMode() {
        val green = blended(220, 205, 235, 139)
        val yellow = blended(220, 255, 255, 136)
        val red = blended(220, 255, 105, 105)
        val gray = blended(180, 208, 208, 208)
        fun train(delay: Int?) = emig().also { it.updateFromVonatinfo(vonatinfo(delay = delay)) }
        // In train mode the colour follows the delay: green at 5 minutes, yellow at 6 and red by
        // 10.
        assertColour(green, markerColour(train(5), false))
        assertColour(yellow, markerColour(train(6), false))
        assertColour(red, markerColour(train(10), false))
        // An unknown delay, or a freight locomotive without a train number, is drawn gray.
        assertColour(gray, markerColour(train(null), false))
        assertColour(gray, markerColour(emig(trainNumber = "", type = "T"), false))
        // In vehicle mode the same train is red despite its 5-minute delay, so there the colour
        // does not follow the delay.
        assertColour(red, markerColour(train(5), true))
        // The other two UICs are expected to draw light blue and gray.
        assertColour(blended(180, 153, 153, 255), markerColour(emig(uic = "915504700072"), true))
        assertColour(gray, markerColour(emig(uic = "915599990072"), true))
    }

    private fun title(v: MappedVehicle, asVehicle: Boolean, zoom: Double): String? {
        // getTitle is private, so it is called by reflection with a Boolean and a Double. Changing
        // its name or parameters breaks this helper.
        val method = VehicleOverlayItem::class.java.getDeclaredMethod("getTitle", Boolean::class.java, Double::class.java)
        method.isAccessible = true
        return method.invoke(VehicleOverlayItem(RuntimeEnvironment.getApplication(), v, v.key, v), asVehicle, zoom) as String?
    }

    @Test
    fun markerTitleGrowsWithZoom() {
        val train = emig().also { it.updateFromVonatinfo(vonatinfo()) }
        // In train mode no title shows below zoom 13. From 13 on, the title is the train number
        // and destination.
        assertNull(title(train, false, 12.0))
        assertEquals("2612 Vác", title(train, false, 13.0))
        // In vehicle mode the title grows with zoom: the type number at 12, then the serial at 13,
        // then the name first at 14.
        assertEquals("5342", title(train, true, 12.0))
        assertEquals("5342 007", title(train, true, 13.0))
        assertEquals("Talent 5342 007", title(train, true, 14.0))
        val freight = emig(uic = "928006480213", trainNumber = "", type = "T")
        // A freight locomotive without a train number gets no title at 13. It shows its type at 14
        // and adds the serial at 15.
        assertNull(title(freight, false, 13.0))
        assertEquals("648 (freight)", title(freight, false, 14.0))
        assertEquals("648 021 (freight)", title(freight, false, 15.0))
    }

    @Test
    fun theVehicleArchiveIsRestoredFromThePreferencesOnStart() {
        // Seeds the preferences before the app starts with two archive entries joined by "|": one
        // fresh and one 19 hours old.
        RuntimeEnvironment.getApplication().getSharedPreferences("vonatdroid_ng_vehicles", android.content.Context.MODE_PRIVATE).edit()
            .putString("vehicleArchive", emig().getArchiveString() + "|" + emig(trainNumber = "700", at = now.minusHours(19)).getArchiveString()).commit()
        val activity = startApp()
        assertEquals("945553420072", activity.vehicleLiveData.getVehicleFromArchive("2612")!!.uic)
        // The 19-hour-old entry is dropped when the archive is restored.
        assertNull(activity.vehicleLiveData.getVehicleFromArchive("700"))
    }

    @Test
    fun aPackThisAppRelayedReadsBackDatedWhenItWasFetched() {
        // a provider alone relays what it fetched from EMIG and reads it back, without a started app
        // whose other screens would run in the test's zone
        fun relayed(): VehicleDataPack {
            // The activity is built but not set up, so none of its lifecycle runs; only the
            // provider does any work.
            val provider = VehicleLiveDataProvider(Robolectric.buildActivity(MainActivity::class.java).get())
            // Finds private methods by name. single() fails if a name is missing or becomes
            // overloaded.
            fun call(name: String, vararg args: Any): Any? = VehicleLiveDataProvider::class.java.declaredMethods
                .single { it.name == name }.apply { isAccessible = true }.invoke(provider, *args)
            // Fetches from EMIG and distributes the result, then reads the relayed pack back.
            call("distributeVehicles", call("queryVehiclesFromEMIG")!!)
            return call("queryVehiclesFromOBVILIO") as VehicleDataPack
        }
        try {
            inBudapest {
                val pack = relayed()
                val readAt = LocalDateTime.now()
                assertTrue(pack.vehicles.isNotEmpty())
                // An update time later than readAt would mean the relayed times were read in a
                // different zone from the one they were written in.
                assertTrue(pack.vehicles.values.none { it.anyLastUpdate.isAfter(readAt) })
            }
        } finally {
            // the relay keeps a pack written in the run's own zone, as the other tests read it
            relayed()
        }
    }
}
