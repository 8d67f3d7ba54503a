package com.obvilio.vonatdroid.sys

interface Observer {
    fun update(data : Any?);
}
