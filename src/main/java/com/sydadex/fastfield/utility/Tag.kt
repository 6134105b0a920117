package com.sydadex.fastfield.utility

/** The log tag of an object: its class's simple name. */
val Any.TAG: String
    get() = javaClass.simpleName

@JvmName("tagOf")
fun getTAG(obj: Any): String = obj.TAG

@JvmName("tagOfReceiver")
fun Any.getTAG(): String = TAG
