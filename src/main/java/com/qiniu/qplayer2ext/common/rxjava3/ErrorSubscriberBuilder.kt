/*
 * Holds the error callback shared by every subscriber builder. If it is left unset, it is RxJava's
 * missing-handler consumer, which reports the error as unhandled.
 */
package com.qiniu.qplayer2ext.common.rxjava3

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.internal.functions.Functions

open class ErrorSubscriberBuilder {

    @PublishedApi
    internal var onError: Consumer<Throwable> = Functions.ON_ERROR_MISSING

    fun onError(onError: (Throwable) -> Unit) {
        this.onError = FunctionConsumer(onError)
    }

    fun errorConsumer(onError: Consumer<Throwable>) {
        this.onError = onError
    }
}
