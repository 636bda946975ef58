/*
 * Adapts a one-argument Kotlin lambda into an RxJava Consumer.
 */
package com.qiniu.qplayer2ext.common.rxjava3

import io.reactivex.rxjava3.functions.Consumer

class FunctionConsumer<T> (val function: (T) -> Unit) : Consumer<T> {

    override fun accept(t: T) {
        function(t)
    }
}
