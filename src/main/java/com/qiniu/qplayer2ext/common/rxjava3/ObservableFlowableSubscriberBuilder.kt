/*
 * Adds a per-item callback, which ignores items by default, on top of the completion and error
 * callbacks used for Observable and Flowable subscriptions.
 */
package com.qiniu.qplayer2ext.common.rxjava3

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.internal.functions.Functions

class ObservableFlowableSubscriberBuilder<T, S> : CompletableSubscriberBuilder() {
    @PublishedApi
    internal var onNext: Consumer<T> = Functions.emptyConsumer()

    fun onNext(onNext: (T) -> Unit) {
        this.onNext = FunctionConsumer(onNext)
    }

    fun nextConsumer(onNext: Consumer<T>) {
        this.onNext = onNext
    }
}
