/*
 * Converts a density-independent length to pixels using the display's density; at density 2.0, 10
 * dp gives 20 px.
 */
package com.obvilio.vonatdroid.sys

import android.content.Context
import android.util.TypedValue

class GUIUtils {
    companion object {
        fun dipToPixels(context: Context, dipValue: Float): Float {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.resources.displayMetrics)
        }
    }
}
