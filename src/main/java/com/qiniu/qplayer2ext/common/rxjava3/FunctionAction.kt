/*
 * Adapts a Kotlin lambda into an RxJava Action that invokes it.
 */
package com.qiniu.qplayer2ext.common.rxjava3

import io.reactivex.rxjava3.functions.Action

class FunctionAction(val function: () -> Unit) : Action {
    override fun run() {
        function()
    }
}
