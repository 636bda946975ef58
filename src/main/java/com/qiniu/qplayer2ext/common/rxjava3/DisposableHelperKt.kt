/*
 * These extension helpers route a Disposable into a DisposableHelper, into a CompositeDisposable,
 * or into a helper created per call and tied to an Android Lifecycle, so that it is disposed on
 * ON_DESTROY.
 */
@file:JvmName("DisposableHelperKt")

package com.qiniu.qplayer2ext.common.rxjava3

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * @receiver [Disposable]自动管理
 * @param disposableHelper 管理对象
 */
fun Disposable.addToDisposableHelper(disposableHelper: DisposableHelper) {
    disposableHelper.add(this)
}

/**
 * @receiver [Disposable]自动管理
 * @param compositeDisposable 管理对象
 */
fun Disposable.addToCompositeDisposable(compositeDisposable: CompositeDisposable) {
    compositeDisposable.add(this)
}

/**
 * @receiver [Disposable]绑定[Lifecycle]
 * @param lifeCycle 生命周期对象
 */
fun Disposable.attachToLifecycle(lifeCycle: Lifecycle?) {
    lifeCycle ?: return

    val helper = DisposableHelper()
    // An already destroyed lifecycle leaves the helper inactive, so the add below disposes this
    // disposable immediately.
    if (lifeCycle.currentState != Lifecycle.State.DESTROYED) {
        helper.activate()
    }

    lifeCycle.addObserver(object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun onCreate() {
            helper.activate()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            helper.deactivate()
        }
    })
    // Each call builds its own helper and observer, so the lifecycle holds one observer per
    // attached disposable.
    helper.add(this)
}


fun Disposable.neverDispose() {
    // no-op
}
