/*
 * Holds the success callback for Single subscriptions, which ignores the value by default.
 * @PublishedApi lets the public inline subscribeBy functions read these internal fields.
 */
package com.qiniu.qplayer2ext.common.rxjava3

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.internal.functions.Functions

open class SingleSubscriberBuilder<T : Any> : ErrorSubscriberBuilder() {

    @PublishedApi
    internal var onSuccess: Consumer<T> =
        Functions.emptyConsumer()

    fun onSuccess(onSuccess: (T) -> Unit) {
        this.onSuccess = FunctionConsumer(onSuccess)
    }

    fun successConsumer(onSuccess: Consumer<T>) {
        this.onSuccess = onSuccess
    }
}
