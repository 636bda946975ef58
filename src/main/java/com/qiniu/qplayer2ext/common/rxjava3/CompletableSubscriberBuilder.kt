/*
 * Holds the completion callback for Completable subscriptions, which defaults to a do-nothing
 * action, and inherits the error callback from ErrorSubscriberBuilder.
 */
package com.qiniu.qplayer2ext.common.rxjava3

import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.internal.functions.Functions

open class CompletableSubscriberBuilder : ErrorSubscriberBuilder() {

    @PublishedApi
    internal var onComplete: Action = Functions.EMPTY_ACTION

    fun onComplete(onComplete: () -> Unit) {
        this.onComplete = FunctionAction(onComplete)
    }

    fun completeAction(onComplete: Action) {
        this.onComplete = onComplete
    }
}
