package com.obvilio.vonatdroid.ui.map.json

import com.google.gson.FieldNamingStrategy
import java.lang.reflect.Field

/**
 * Vonatinfo names the fields below "d" with a capital first letter ("Trains", "TrainNumber"), while
 * the vp_JSON* properties start in lower case.
 */
class vp_JSONNamingStrategy : FieldNamingStrategy {
    override fun translateName(f: Field): String {
        if (f.declaringClass == vp_JSONRoot::class.java || f.declaringClass == vp_JSONd::class.java)
            return f.name
        return f.name.replaceFirstChar { it.uppercaseChar() }
    }
}
