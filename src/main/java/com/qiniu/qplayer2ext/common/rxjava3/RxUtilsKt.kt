/*
 * The subscribeBy helpers build a subscriber builder, run the caller's initializer on it, and pass
 * its callbacks to the matching RxJava subscribe overload, returning the Disposable. Other helpers
 * add nullable disposables to a container, run a block as a Completable on a background scheduler,
 * or subscribe on the io scheduler while delivering results on the Android main thread.
 */
@file:JvmName("RxUtilsKt")

package com.qiniu.qplayer2ext.common.rxjava3

import androidx.annotation.CheckResult

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import org.reactivestreams.Subscription

/**
 * This is inline so the initializer lambda is not allocated, and any callback left unset in it
 * keeps the builder default.
 */
@CheckResult
inline fun <T : Any> Single<T>.subscribeBy(
    initializer: SingleSubscriberBuilder<T>.() -> Unit
): Disposable {
    val builder = SingleSubscriberBuilder<T>().apply(initializer)
    return subscribe(builder.onSuccess, builder.onError)
}

@CheckResult
inline fun <T : Any> Maybe<T>.subscribeBy(initializer: MaybeSubscriberBuilder<T>.() -> Unit): Disposable {
    val builder = MaybeSubscriberBuilder<T>().apply(initializer)
    // Exactly one of success or complete runs; complete runs when the Maybe ends without a value.
    return subscribe(builder.onSuccess, builder.onError, builder.onComplete)
}

@CheckResult
inline fun <T : Any> Flowable<T>.subscribeBy(initializer: ObservableFlowableSubscriberBuilder<T, Subscription>.() -> Unit): Disposable {
    val builder =
        ObservableFlowableSubscriberBuilder<T, Subscription>().apply(initializer)

    return subscribe(builder.onNext, builder.onError, builder.onComplete)
}

@CheckResult
inline fun <T : Any> Observable<T>.subscribeBy(initializer: ObservableFlowableSubscriberBuilder<T, Disposable>.() -> Unit): Disposable {
    val builder =
        ObservableFlowableSubscriberBuilder<T, Disposable>().apply(initializer)

    return subscribe(builder.onNext, builder.onError, builder.onComplete)
}

@CheckResult
inline fun Completable.subscribeBy(initializer: CompletableSubscriberBuilder.() -> Unit): Disposable {
    val builder = CompletableSubscriberBuilder().apply(initializer)
    return subscribe(builder.onComplete, builder.onError)
}

/**
 * A null receiver is skipped, so a nullable disposable can be chained straight into a container.
 */
fun Disposable?.into(cs: CompositeDisposable) {
    this?.let { d -> cs.add(d) }
}

/**
 * @receiver [Disposable]自动管理
 * @param disposableHelper [DisposableHelper]
 */
fun Disposable?.into(disposableHelper: DisposableHelper) {
    this?.let { d -> disposableHelper.add(d) }
}

/**
 * This subscribes with no callbacks, so an exception thrown by the block is not caught here and
 * goes to RxJava's global error handler.
 */
@CheckResult
fun runOnIoScheduler(block: () -> Unit): Disposable =
    Completable.fromAction(FunctionAction(block)).subscribeOn(Schedulers.io()).subscribe()

@CheckResult
fun runOnComputationScheduler(block: () -> Unit): Disposable =
    Completable.fromAction(FunctionAction(block)).subscribeOn(Schedulers.computation()).subscribe()

/**
 * Upstream work is subscribed on the io scheduler, and every signal after this call is delivered
 * on the Android main thread; the Maybe, Single, Flowable and Completable versions below do the
 * same.
 */
@CheckResult
fun <T> Observable<T>.ioSubscribeUiObserve(): Observable<T> =
    this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

@CheckResult
fun <T> Maybe<T>.ioSubscribeUiObserve(): Maybe<T> =
    this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

@CheckResult
fun <T> Single<T>.ioSubscribeUiObserve(): Single<T> =
    this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

@CheckResult
fun <T> Flowable<T>.ioSubscribeUiObserve(): Flowable<T> =
    this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

@CheckResult
fun Completable.ioSubscribeUiObserve(): Completable =
    this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
