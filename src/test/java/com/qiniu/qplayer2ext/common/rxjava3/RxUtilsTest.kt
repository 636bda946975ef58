/*
 * Checks the RxJava 3 helpers: the subscribeBy builder on all five reactive types, where errors go
 * with and without an onError handler, the into extension for CompositeDisposable and
 * DisposableHelper, disposal tied to a Lifecycle, and the io and ui scheduler helpers. Each test
 * appends what it sees to got and compares the whole sequence at the end. The reset after each
 * test removes the error handler that one test installs, so it cannot leak into the next test.
 */
package com.qiniu.qplayer2ext.common.rxjava3

import android.os.Looper
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.qiniu.qplayer2ext.idle
import io.reactivex.rxjava3.core.*
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.exceptions.OnErrorNotImplementedException
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class RxUtilsTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private val got = ArrayList<Any>()

    @After fun reset() = RxJavaPlugins.reset()

    @Test fun subscribeByCallsTheHandlersSet() {
        Single.just(1).subscribeBy { onSuccess { got += "s$it" } }
        Maybe.just(2).subscribeBy { onSuccess { got += "m$it" }; onComplete { got += "x" } }
        Maybe.empty<Int>().subscribeBy { onComplete { got += "mc" } }
        Observable.just(3, 4).subscribeBy { onNext { got += "o$it" }; onComplete { got += "oc" } }
        Flowable.just(5).subscribeBy { onNext { got += "f$it" }; onComplete { got += "fc" } }
        Completable.complete().subscribeBy { onComplete { got += "c" } }
        // Every source here is synchronous, so the order follows the subscription order.
        // Maybe.just(2) must reach only onSuccess: the "x" from its onComplete is absent.
        assertEquals(listOf("s1", "m2", "mc", "o3", "o4", "oc", "f5", "fc", "c"), got)
    }

    @Test fun errorsGoToOnErrorOrRxJavasMissingPath() {
        val e = Exception()
        // Without an onError, RxJava hands the error to this handler wrapped in
        // OnErrorNotImplementedException, so the handler unwraps its cause.
        RxJavaPlugins.setErrorHandler { got += (it as OnErrorNotImplementedException).cause!! }
        for (set in listOf(true, false)) {
            // On the first pass the builder sets onError; on the second pass it sets nothing, so
            // errors take the plugin path.
            val b: ErrorSubscriberBuilder.() -> Unit = { if (set) onError { got += it } }
            Single.error<Int>(e).subscribeBy(b)
            Maybe.error<Int>(e).subscribeBy(b)
            Observable.error<Int>(e).subscribeBy(b)
            Flowable.error<Int>(e).subscribeBy(b)
            Completable.error(e).subscribeBy(b)
        }
        // Five sources times two passes gives ten entries, and each one is the same e, whichever
        // path it took.
        assertEquals(List(10) { e }, got)
    }

    @Test fun intoAndDisposableHelper() {
        val cs = CompositeDisposable()
        Disposable.empty().into(cs)
        assertEquals(1, cs.size())
        val h = DisposableHelper()
        val d = List(4) { Disposable.empty() }
        // A DisposableHelper that has not been activated disposes whatever is put into it at once.
        d[0].into(h)
        assertTrue(d[0].isDisposed)
        h.activate()
        d[1].into(h); d[2].into(h)
        assertFalse(d[1].isDisposed)
        // Deactivating disposes everything added while active, and a later activate accepts new
        // disposables again.
        h.deactivate()
        assertTrue(d[1].isDisposed && d[2].isDisposed)
        h.activate()
        d[3].into(h)
        assertFalse(d[3].isDisposed)
    }

    @Test fun attachToLifecycleDisposesOnDestroy() {
        // createUnsafe skips the main-thread checks, so the test can drive events directly.
        val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry.createUnsafe(this) }
        val d = Disposable.empty()
        d.attachToLifecycle(owner.lifecycle)
        owner.lifecycle.handleLifecycleEvent(Event.ON_CREATE)
        assertFalse(d.isDisposed)
        owner.lifecycle.handleLifecycleEvent(Event.ON_DESTROY)
        assertTrue(d.isDisposed)
        val late = Disposable.empty()
        // Attaching to a lifecycle that is already destroyed disposes at once.
        late.attachToLifecycle(owner.lifecycle)
        assertTrue(late.isDisposed)
    }

    @Test fun schedulers() {
        // The count is 2: one for the runOnIoScheduler task and one for doAfterSuccess, which runs
        // on the subscribe thread.
        val io = CountDownLatch(2)
        var ioThread: Thread? = null
        var ui: Thread? = null
        runOnIoScheduler { ioThread = Thread.currentThread(); io.countDown() }
        Single.fromCallable { Thread.currentThread() }.doAfterSuccess { io.countDown() }
            .ioSubscribeUiObserve().subscribeBy { onSuccess { ui = Thread.currentThread(); got += it } }
        assertTrue(io.await(5, SECONDS))
        // The observe side is delivered through the main looper, so the UI callback has run only
        // after idle().
        idle()
        val main = Looper.getMainLooper().thread
        assertNotSame(main, ioThread)
        assertNotSame(main, got.single())
        assertSame(main, ui)
    }
}
