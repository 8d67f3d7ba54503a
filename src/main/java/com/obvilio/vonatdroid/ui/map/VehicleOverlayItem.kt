/*
 * Draws one mapped vehicle on an osmdroid map as a circle or a heading arrow, with an optional
 * rounded text label, coloured by rolling-stock type or by train delay. draw is the entry point:
 * it sizes the marker from the zoom level, asks getTitle for the label text and getMarker for the
 * fill paint, then picks a shape and places the label from that shape's top and bottom. The
 * asVehicle flag goes unchanged to both helpers, so colour and label always follow the same mode.
 * All paints live in the companion object and are shared by every instance, and draw rewrites the
 * text paint's size on each call.
 */
package com.obvilio.vonatdroid.ui.map

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log

import com.obvilio.vonatdroid.R
import com.obvilio.vonatdroid.rollingstock.Vehicle

import org.osmdroid.api.IGeoPoint
import org.osmdroid.views.overlay.OverlayItem

/**
 * Title and snippet are passed to OverlayItem as null; the visible label is built by getTitle
 * instead, and context is used only to read the freight string resource there.
 */
class VehicleOverlayItem(val context: Context, val vehicle: MappedVehicle, aUid: String?, location: IGeoPoint) : OverlayItem(aUid, null, null, location) {
    /**
     * In vehicle mode the colour comes from the rolling-stock type alone; in train mode it comes
     * from the train kind, its number and its delay.
     */
    private fun getMarker(asVehicle: Boolean): Paint {
        if (asVehicle) {
            if (vehicle.type === Vehicle.Type.DMU) {
                return mArrowDarkYellow
            }
            if (vehicle.type === Vehicle.Type.LIGHT_DMU) {
                return mArrowYellow
            }
            if (vehicle.type === Vehicle.Type.SUBURBAN_EMU) {
                return mArrowVeryRed
            }
            if (vehicle.type === Vehicle.Type.TRAM_TRAIN) {
                return mArrowDarkYellow
            }
            if (vehicle.type === Vehicle.Type.LONG_DISTANCE_EMU) {
                return mArrowPurple
            }
            if (vehicle.type === Vehicle.Type.ELECTRIC_LOCOMOTIVE) {
                return mArrowBlue
            }
            // Any type not matched above, including a null type, falls through to dark gray.
            return if (vehicle.type === Vehicle.Type.DIESEL_LOCOMOTIVE) {
                mArrowRed
            } else mArrowDarkGray
        }
        val trainNumber = vehicle.trainNumber
        // A non-passenger train stays gray unless its number starts with "H", in which case it is
        // coloured by delay like a passenger train.
        if (vehicle.trainType != MappedVehicle.TrainType.PASSENGER) {
            if (trainNumber == null || trainNumber.isEmpty() || !trainNumber.startsWith("H")) {
                return mArrowDarkGray
            }
        }
        // Delay buckets: 10 or more gives very red, 6 to 9 gives yellow, and 5 or less (negative
        // included) gives green, so a delay of 7 is yellow and 5 is green; a null delay gives
        // gray.
        val delay = vehicle.validDelay
        if (delay != null) {
            if (delay >= 15) {
                return mArrowVeryRed
            }
            if (delay >= 10) {
                return mArrowVeryRed
            }
            if (delay > 5) {
                return mArrowYellow
            }
            return mArrowGreen
        }
        return mArrowDarkGray
    }

    /**
     * Builds label text that grows longer as the zoom rises; a null result means no label, and any
     * exception is logged and also yields null.
     */
    private fun getTitle(asVehicle: Boolean, zoom: Double): String? {
        try {
            if (asVehicle) {
                val name = vehicle.name
                val typeNo = vehicle.typeNo
                // At zoom 14 with a name the label is "name typeNo serialNo"; with no name but a
                // typeNo it drops to "typeNo serialNo" at 13 or more, and to the bare typeNo below
                // 13; with no typeNo it shows the train number or "?".
                return if (zoom >= 14 && name != null) {
                    name + " " + vehicle.typeNo + " " + vehicle.serialNo
                } else if (zoom >= 13 && typeNo != null) {
                    vehicle.typeNo + " " + vehicle.serialNo
                } else if (typeNo != null) {
                    typeNo
                } else {
                    vehicle.trainNumber ?: "?"
                }
            }
            val trainType = vehicle.trainType
            val trainNumber = vehicle.trainNumber
            var title: String? = null
            if (trainType == MappedVehicle.TrainType.PASSENGER && trainNumber != null && !trainNumber.isEmpty()) {
                if (zoom >= 13) {
                    // For isHEV trains the first two characters of the number are dropped and
                    // replaced by "H "; a number shorter than two characters throws here and the
                    // catch below returns null.
                    title = if (vehicle.isHEV) "H " + (vehicle.trainNumber?.substring(2) ?: "") else trainNumber
                    val destination = vehicle.destination
                    if (destination != null && !destination.isEmpty()) {
                        title += " " + destination
                    }
                }
            } else if (trainType == MappedVehicle.TrainType.FREIGHT && vehicle.typeNo != null) {
                // Freight trains with a typeNo are labelled only from zoom 14, and the serial
                // number is added from zoom 15.
                if (zoom >= 15) {
                    title = vehicle.typeNo + " " + vehicle.serialNo + " (" + context.getString(R.string.freight) + ")"
                } else if (zoom >= 14) {
                    title = vehicle.typeNo + " (" + context.getString(R.string.freight) + ")"
                }
            }
            // Fallback for anything still unlabelled, such as a passenger train with no number:
            // typeNo from zoom 15, plus serialNo from zoom 16.
            if (title == null && zoom >= 15) {
                val typeNo = vehicle.typeNo
                if (typeNo != null) {
                    title = if (zoom >= 16) {
                        typeNo + " " + vehicle.serialNo
                    } else {
                        typeNo
                    }
                }
            }
            return title
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            return null
        }
    }

    /**
     * Paints the marker centred on the given screen point; failures are logged and leave whatever
     * was already drawn on the canvas.
     */
    fun draw(zoomLevel: Double, point: Point, canvas: Canvas, focused: Boolean,
             asVehicle: Boolean) {
        try {
            // Base marker size is 1.8 times the zoom, held between 5 and 70: zoom 10 gives 18,
            // zoom 2 gives 5, zoom 40 gives 70.
            val innerSize: Float = java.lang.Math.min(java.lang.Math.max(5.0, zoomLevel * 1.8), 70.0).toFloat()
            val title = getTitle(asVehicle, zoomLevel)
            val innerPaint = getMarker(asVehicle)
            val speed = vehicle.validSpeed
            val heading = vehicle.validHeading
            // A jelölő iránya; nyíl nélkül függőlegesnek vesszük
            var sin = 0f
            // Circles keep sin 0 and cos 1, which makes the label code below place their label
            // above the marker.
            var cos = 1f
            // Vertical extent of the drawn shape; the label is positioned just beyond one of these
            // edges.
            var top: Float
            var bottom: Float
            // Branches are tried in order, so zoom 7 or less always draws a plain circle even for
            // a moving vehicle with a heading, and a stopped vehicle draws a circle even when its
            // heading is known.
            if (zoomLevel <= 7) {
                // Kis nagyításnál egyszerű kör
                if (focused) {
                    // The focus halo is a translucent circle 3.5 times the marker radius, drawn
                    // first so the marker sits on top of it.
                    canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f * 3.5f, mSelectedTrain)
                    canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f * 3.5f, mBorderPaint)
                }
                canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f, innerPaint)
                canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f, mBorderPaint)
                top = point.y - innerSize * 0.6f
                bottom = point.y + innerSize * 0.6f
            } else if (speed != null && speed <= 0) {
                // Álló jármű: kör
                if (focused) {
                    canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f * 3.5f, mSelectedTrain)
                    canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f * 3.5f, mBorderPaint)
                }
                canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f, innerPaint)
                canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f, mBorderPaint)
                top = point.y - innerSize * 0.6f
                bottom = point.y + innerSize * 0.6f
            } else if (heading != null && vehicle.lastUpdateFromEMIG != null) {
                // Ismert irány: nyíl
                if (focused) {
                    canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f * 3.5f, mSelectedTrain)
                    canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f * 3.5f, mBorderPaint)
                }
                val path = Path()
                // Heading is converted so that 0 points up the screen and angles grow clockwise:
                // heading 0 gives sin 0 and cos -1, so the tip lands 1.3 sizes above the point;
                // heading 90 gives sin 1 and cos 0, putting the tip to the right.
                sin = Math.sin((180 - heading) / 180.0 * Math.PI).toFloat()
                cos = Math.cos((180 - heading) / 180.0 * Math.PI).toFloat()
                val mArrowSize = innerSize
                val arrowStart = mArrowSize * 1.3f
                // Base centre of the triangle, one size behind the point opposite the tip.
                val cx = point.x + sin * (-mArrowSize)
                val cy = point.y + cos * (-mArrowSize)
                val x0 = point.x + sin * arrowStart
                val y0 = point.y + cos * arrowStart
                // w and h give a vector perpendicular to the heading, so the two base corners sit
                // one size to either side of the base centre.
                val w = cos * mArrowSize
                val h = sin * mArrowSize
                val x1 = cx + w
                val y1 = cy - h
                val x2 = cx - w
                val y2 = cy + h
                path.moveTo(x0, y0)
                path.lineTo(x1, y1)
                path.lineTo(x2, y2)
                path.lineTo(x0, y0)
                // Bounds come from the three corners, so a tilted arrow reports its true vertical
                // extent.
                top = java.lang.Math.min(y2, java.lang.Math.min(y0, y1))
                bottom = java.lang.Math.max(y2, java.lang.Math.max(y0, y1))
                canvas.drawPath(path, innerPaint)
                canvas.drawPath(path, mArrowBorder)
            } else {
                if (focused) {
                    canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f * 3.5f, mSelectedTrain)
                    canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f * 3.5f, mBorderPaint)
                }
                canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f, innerPaint)
                canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.6f, mBorderPaint)
                // A small dark dot marks a vehicle live from Vonatinfo but not from EMIG.
                if (!vehicle.isLiveFromEMIG && vehicle.isLiveFromVonatinfo) {
                    canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), innerSize * 0.17f, mFillPaint)
                }
                top = point.y - innerSize * 0.6f
                bottom = point.y + innerSize * 0.6f
            }
            // Labels appear only from zoom 11 and only for a non-empty title.
            if (title != null && !title.isEmpty() && zoomLevel >= 11) {
                val paint = if (vehicle.isFastTrain) mTextPaintBold else mTextPaint
                // Text size is twice the zoom, rounded and held between 7 and 60: zoom 12 gives
                // 24.
                paint.textSize = java.lang.Math.min(java.lang.Math.max(Math.round(zoomLevel * 2), 7L), 60L).toFloat()
                val bounds = Rect()
                paint.getTextBounds(title, 0, title.length, bounds)
                val padding = 8
                val w = (bounds.width() + padding)
                // The box adds 8 pixels of width and 10 of height around the measured text.
                val h = bounds.height() + 10
                val box = RectF(0f, 0f, w.toFloat(), h.toFloat())
                // A címke a jelölő alá vagy fölé kerül, a nyíl irányától függően
                val labelY: Float = if (cos <= 0) bottom + h * 0.5f + 2 else top - h * 0.5f - 2
                // A címke X pozíciója a nyíl iránya mentén tolódik,
                // de legfeljebb a függőleges távolságnyit
                val labelX: Float
                // Near-horizontal arrows have cos close to 0; dividing by it would push the label
                // far sideways, so they keep the label centred.
                if (java.lang.Math.abs(cos.toDouble()) > 0.001) {
                    val dy = labelY - point.y
                    // Slides the label along the arrow's axis behind the tail. At heading 45, sin
                    // is about 0.707 and cos about -0.707, so the label goes below and dx equals
                    // -dy, which the clamp leaves at exactly -dy.
                    val dx = sin * dy / cos
                    val maxOffset = java.lang.Math.abs(labelY - point.y)
                    labelX = if (dx >= 0) java.lang.Math.min(point.x + dx, point.x + maxOffset) else java.lang.Math.max(point.x + dx, point.x - maxOffset)
                } else {
                    labelX = point.x.toFloat()
                }
                // Centres the box on the label point, truncating to whole pixels and lifting it 2
                // pixels.
                box.offset((labelX - w * 0.5).toInt().toFloat(), ((labelY - h * 0.5).toInt() - 2).toFloat())
                canvas.drawRoundRect(box, 2f, 2f, innerPaint)
                canvas.drawRoundRect(box, 2f, 2f, mBorderPaint)
                // Text is centre-aligned by its paint, so labelX is its middle; the 8-pixel drop
                // puts the baseline inside the box.
                canvas.drawText(title, labelX, labelY + 8, paint)
            }
        } catch (e: Exception) {
            Log.e(TAG, null, e)
        }
    }

    /**
     * Reports 50 when there is no update from Vonatinfo and 70 otherwise; an exception while
     * reading the vehicle is logged and falls back to 70.
     */
    override fun getWidth(): Int {
        return try {
            if (vehicle.lastUpdateFromVonatinfo == null) {
                50
            } else 70
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            70
        }
    }

    /**
     * Same rule as getWidth, so the reported size is always square.
     */
    override fun getHeight(): Int {
        return try {
            if (vehicle.lastUpdateFromVonatinfo == null) {
                50
            } else 70
        } catch (e: Exception) {
            Log.e(TAG, null, e)
            70
        }
    }

    /**
     * One set of paints shared by every overlay item, so changing a paint here changes how every
     * vehicle is drawn.
     */
    companion object {
        private const val TAG = "VehicleOverlayItem"
        private val mInnerPaint = Paint()
        private val mBorderPaint = Paint()
        private val mFillPaint = Paint()
        private val mArrowRed = Paint()
        private val mArrowYellow = Paint()
        private val mArrowGreen = Paint()
        private val mTextPaint = Paint()
        private val mArrowBorder = Paint()
        private val mArrowVeryRed = Paint()
        private val mArrowDarkGray = Paint()
        private val mArrowBlue = Paint()
        private val mArrowLightBlue = Paint()
        private val mArrowPurple = Paint()
        private val mArrowDarkYellow = Paint()
        private val mTextPaintBold = Paint()
        private val mSelectedTrain = Paint()
        private val mLocArrowBorder = Paint()
        private val mLocArrowLeft = Paint()
        private val mLocArrowRight = Paint()
        private val mLocAccuracyCircle = Paint()
        private val mLocAccuracyCircleBorder = Paint()

        /**
         * Runs once when the companion is first used, before any item can draw; the alpha values
         * below 255 keep the map visible through markers and the focus halo.
         */
        init {
            mInnerPaint.setARGB(180, 200, 100, 100)
            mInnerPaint.isAntiAlias = true
            mBorderPaint.setARGB(255, 20, 20, 20)
            mBorderPaint.isAntiAlias = true
            mBorderPaint.style = Paint.Style.STROKE
            mBorderPaint.strokeWidth = 1f
            mFillPaint.setARGB(255, 20, 20, 20)
            mFillPaint.isAntiAlias = true
            mTextPaint.setARGB(255, 0, 0, 0)
            mTextPaint.isAntiAlias = true
            mTextPaint.textAlign = Paint.Align.CENTER
            mTextPaintBold.setARGB(255, 0, 0, 0)
            mTextPaintBold.isAntiAlias = true
            mTextPaintBold.textAlign = Paint.Align.CENTER
            mTextPaintBold.typeface = Typeface.DEFAULT_BOLD
            mArrowBorder.setARGB(255, 20, 20, 20)
            mArrowBorder.isAntiAlias = true
            mArrowBorder.style = Paint.Style.STROKE
            mArrowBorder.strokeWidth = 2f
            mArrowVeryRed.setARGB(220, 255, 105, 105)
            mArrowVeryRed.isAntiAlias = true
            mArrowRed.setARGB(220, 255, 153, 153)
            mArrowRed.isAntiAlias = true
            mArrowYellow.setARGB(220, 255, 255, 136)
            mArrowYellow.isAntiAlias = true
            mArrowGreen.setARGB(220, 205, 235, 139)
            mArrowGreen.isAntiAlias = true
            mArrowDarkGray.setARGB(180, 208, 208, 208)
            mArrowDarkGray.isAntiAlias = true
            mArrowBlue.setARGB(180, 153, 153, 255)
            mArrowBlue.isAntiAlias = true
            mArrowLightBlue.setARGB(180, 221, 221, 255)
            mArrowLightBlue.isAntiAlias = true
            mArrowDarkYellow.setARGB(180, 191, 191, 119)
            mArrowDarkYellow.isAntiAlias = true
            mArrowPurple.setARGB(180, 238, 85, 255)
            mArrowPurple.isAntiAlias = true
            mSelectedTrain.setARGB(60, 238, 85, 255)
            mSelectedTrain.isAntiAlias = true
            mLocArrowLeft.setARGB(255, 50, 50, 255)
            mLocArrowLeft.isAntiAlias = true
            mLocArrowLeft.style = Paint.Style.FILL
            mLocArrowLeft.strokeWidth = 1f
            mLocArrowRight.setARGB(255, 160, 160, 255)
            mLocArrowRight.isAntiAlias = true
            mLocArrowRight.style = Paint.Style.FILL
            mLocArrowRight.strokeWidth = 1f
            mLocArrowBorder.setARGB(255, 20, 20, 20)
            mLocArrowBorder.isAntiAlias = true
            mLocArrowBorder.style = Paint.Style.STROKE
            mLocArrowBorder.strokeWidth = 2f
            mLocAccuracyCircle.setARGB(80, 150, 150, 220)
            mLocAccuracyCircle.isAntiAlias = true
            mLocAccuracyCircle.style = Paint.Style.FILL
            mLocAccuracyCircle.strokeWidth = 1f
            mLocAccuracyCircleBorder.setARGB(160, 200, 200, 255)
            mLocAccuracyCircleBorder.isAntiAlias = true
            mLocAccuracyCircleBorder.style = Paint.Style.STROKE
            mLocAccuracyCircleBorder.strokeWidth = 2f
        }
    }
}
