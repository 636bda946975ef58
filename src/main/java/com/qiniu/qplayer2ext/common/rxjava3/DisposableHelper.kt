/*
 * Collects disposables only while it is activated. Calling deactivate disposes everything
 * collected and drops the container, and any disposable added while inactive is disposed at once.
 */
package com.qiniu.qplayer2ext.common.rxjava3

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * [Lifecycle] 管理
 */
class DisposableHelper {
    private var compositeDisposable: CompositeDisposable? = null
    private var active = false

    fun activate() {
        active = true
    }

    fun deactivate() {
        active = false
        compositeDisposable?.dispose()
        compositeDisposable = null
    }

    fun add(d: Disposable) {
        if (active) {
            // The container is created lazily, so a fresh one follows each deactivate.
            val cd = compositeDisposable ?: CompositeDisposable().also { compositeDisposable = it }
            cd.add(d)
        } else {
            d.dispose()
        }
    }

}
