/*
 * Single-method callback receiving the payload passed to Observable.sendUpdateEvent.
 */
package com.obvilio.vonatdroid.sys

fun interface Observer {
    fun update(data : Any?);
}
