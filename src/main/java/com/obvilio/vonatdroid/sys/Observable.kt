/*
 * Default methods manage an observer list supplied by the implementer; sendUpdateEvent calls every
 * registered observer in list order.
 */
package com.obvilio.vonatdroid.sys

import java.util.ArrayList

interface Observable {
    val observers : ArrayList<Observer>

    fun addObserver(observer : Observer) {
        observers.add(observer)
    }

    fun removeObserver(observer : Observer) {
        observers.remove(observer)
    }

    fun sendUpdateEvent(data : Any?) {
        observers.forEach { it.update(data) }
    }
}
