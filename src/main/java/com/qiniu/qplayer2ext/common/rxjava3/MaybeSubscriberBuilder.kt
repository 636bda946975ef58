/*
 * Extends the single-value builder with a completion callback, which defaults to doing nothing,
 * for a Maybe that finishes empty without emitting a value.
 */
package com.qiniu.qplayer2ext.common.rxjava3

import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.internal.functions.Functions

class MaybeSubscriberBuilder<T : Any> : SingleSubscriberBuilder<T>() {
    @PublishedApi
    internal var onComplete: Action = Functions.EMPTY_ACTION

    fun onComplete(onComplete: () -> Unit) {
        this.onComplete = FunctionAction(onComplete)
    }

    fun completeAction(onComplete: Action) {
        this.onComplete = onComplete
    }
}
