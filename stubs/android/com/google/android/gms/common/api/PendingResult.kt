/*
 * Stand-in for play-services-base's PendingResult (the Cast stand-in's load result): the result
 * is known when it is created and reaches the callback at once.
 */
package com.google.android.gms.common.api

class PendingResult<R : Result>(private val result: R) {
    fun setResultCallback(callback: ResultCallback<in R>) = callback.onResult(result)
}
