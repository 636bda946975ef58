/*
 * Checks the function widget container. Widgets are shown by class with layout params and return a
 * token used to hide or show them again. The tests cover grouping by function type in render
 * order, the default enter and exit animations for each alignment, kept and singleton configs,
 * hideAllWidget and player release, removal, and refusing classes without a Context constructor. W
 * logs its lifecycle calls to the shared log and registers itself in made under its simple class
 * name, so contents() can map rendered views back to names. log is cleared for each test instance
 * because it lives in the companion.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.function

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import com.qiniu.qplayer2ext.Core
import com.qiniu.qplayer2ext.P
import com.qiniu.qplayer2ext.PlayerFixture
import com.qiniu.qplayer2ext.R
import com.qiniu.qplayer2ext.V
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.layer.function.FunctionWidgetConfig.LaunchType.Singleton
import com.qiniu.qplayer2ext.commonplayer.layer.function.FunctionWidgetLayoutParams.FunctionType
import com.qiniu.qplayer2ext.commonplayer.layer.function.FunctionWidgetLayoutParams.LayoutAlignType
import com.qiniu.qplayer2ext.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private typealias Token = PlayerFunctionContainer.FunctionWidgetToken<ILogicProvider, P, V>

@RunWith(RobolectricTestRunner::class)
class PlayerFunctionContainerTest {
    // Kept and Single pass the flag 0x10 to their config, and Single also asks for the Singleton
    // launch type.
    open class W(c: Context, override val functionWidgetConfig: FunctionWidgetConfig = FunctionWidgetConfig()) :
        BaseFunctionWidget<ILogicProvider, P, V>(c) {
        private var core: Core? = null
        /**
         * Each new instance replaces the earlier entry for its class name, so made always holds
         * the latest one.
         */
        init { made[javaClass.simpleName] = this }
        override fun createContentView(context: Context) = View(context)
        override fun bindPlayerCore(playerCore: Core) { core = playerCore }
        /**
         * The log records whether bindPlayerCore ran before the widget was shown.
         */
        override fun onWidgetShow(configuration: Configuration?) { log += "${getTag()} show ${core != null}" }
        override fun onWidgetDismiss() { log += "${getTag()} dismiss" }
        override fun onRelease() { log += "${getTag()} release" }
    }
    class A(c: Context) : W(c)
    class B(c: Context) : W(c)
    class Kept(c: Context) : W(c, FunctionWidgetConfig(0x10))
    class Single(c: Context) : W(c, FunctionWidgetConfig(0x10, Singleton))
    // This class has no constructor that takes only a Context.
    class NoContext(c: Context, n: Int) : W(c)

    companion object {
        val log = ArrayList<String>()
        val made = HashMap<String, W>()
    }

    private val fx = PlayerFixture()
    private val c = fx.core.playerFunctionWidgetContainer!!
    private val render = c.getView() as ViewGroup

    init { log.clear() }

    private fun lp(type: FunctionType = FunctionType.NORMAL, align: LayoutAlignType = LayoutAlignType.CENTER, w: Int = 200, h: Int = 100) =
        FunctionWidgetLayoutParams(w, h).apply { functionType = type; layoutType = align }

    private fun show(clazz: Class<out W>, type: FunctionType = FunctionType.NORMAL) = c.showWidget(clazz, lp(type))!!

    // Each shown widget adds two children, with the widget's view at the odd index, so every
    // second child from index 1 is mapped back to its class name through made.
    private fun contents() = (1 until render.childCount step 2).map { i -> made.entries.first { it.value.getView() == render.getChildAt(i) }.key }

    @Test
    fun showsAndHidesAWidgetThroughThePlayer() {
        c.addOnFunctionWidgetVisibilityChangeListener(object : IOnFunctionWidgetVisibilityChangeListener<ILogicProvider, P, V> {
            override fun onWidgetShow(token: Token) { log += "heard show" }
            override fun onWidgetDismiss(token: Token) { log += "heard dismiss" }
        })
        val token = show(A::class.java)
        idle()
        assertEquals(2, render.childCount)
        assertEquals(listOf("A"), contents())
        c.hideWidget(token)
        // Dismiss happens during hideWidget, and each listener hears about it after the widget's
        // own callback.
        assertEquals(listOf("A show true", "heard show", "A dismiss", "heard dismiss"), log)
        // After 1000 ms the widget A, which is not kept, is released and both of its children are
        // removed.
        idle(1000)
        assertEquals("A release", log.last())
        assertEquals(0, render.childCount)
        // Showing again through a released token does nothing.
        c.showWidget(token)
        assertEquals("A release", log.last())
    }

    @Test
    fun widgetsStayGroupedByFunctionType() {
        show(A::class.java, FunctionType.DIALOG)
        val b = show(B::class.java)
        // B is listed before A even though it was shown later, because the NORMAL group is
        // rendered below the DIALOG group.
        assertEquals(listOf("B", "A"), contents())
        idle()
        c.hideWidget(b)
        fx.container.layoutParams = FrameLayout.LayoutParams(800, 400)
        idle(1000)
        // After the hide and a layout change, only A remains once 1000 ms pass.
        assertEquals(listOf("A"), contents())
        show(B::class.java)
        show(Kept::class.java, FunctionType.DIALOG)
        // Kept, a DIALOG, goes after A, and the NORMAL B again goes first.
        assertEquals(listOf("B", "A", "Kept"), contents())
    }

    @Test
    fun alignmentsGetTheirDefaultAnimations() {
        val anim = R.anim::class.java
        for ((align, name) in listOf(LayoutAlignType.LEFT to "slide_%s_from_left", LayoutAlignType.RIGHT to "slide_%s_from_right",
                LayoutAlignType.TOP to "slide_%s_from_top", LayoutAlignType.BOTTOM to "slide_%s_from_bottom",
                LayoutAlignType.CENTER to "fade_%s")) {
            val p = lp(align = align)
            c.showWidget(A::class.java, p)
            // For example, LEFT expects cplayer_function_widget_slide_in_from_left and
            // cplayer_function_widget_slide_out_from_left.
            val want = listOf("in", "out").map { anim.getField("cplayer_function_widget_" + name.format(it)).getInt(null) }
            assertEquals(name, want, listOf(p.enterAnim, p.exitAnim))
        }
        idle()
        // The last alignment, CENTER, fades, so A's view ends with an AlphaAnimation.
        assertTrue(shadowOf(made["A"]!!.getView()).animations.last() is AlphaAnimation)
        val full = lp(w = -1, h = -1)
        c.showWidget(A::class.java, full)
        // With width and height of -1, both animations are expected to be -1.
        assertEquals(listOf(-1, -1), listOf(full.enterAnim, full.exitAnim))
    }

    @Test
    fun keptWidgetShowsAgainByTokenAndSingletonHidesItsTypeAndAbove() {
        val single = c.showWidget(Single::class.java, lp(FunctionType.POPUP_WINDOW))!!
        c.hideWidget(single)
        idle(1000)
        c.showWidget(single)
        // The kept Single survives hiding: showing it through its token shows it again, with no
        // release.
        assertEquals(listOf("Single show true", "Single dismiss", "Single show true"), log)
        c.hideWidget(single)
        show(A::class.java)
        show(B::class.java, FunctionType.POPUP_WINDOW)
        show(Kept::class.java, FunctionType.DIALOG)
        log.clear()
        // Showing the Singleton class again returns the same token. It dismisses B (POPUP_WINDOW,
        // the same type) and Kept (DIALOG, a type above), while A (NORMAL) stays. The log is
        // sorted before comparing because the dismiss order is not asserted.
        assertEquals(single, c.showWidget(Single::class.java))
        assertEquals(listOf("B dismiss", "Kept dismiss", "Single show true"), log.sorted())
        idle(1000)
        // B was released and Kept is hidden, so only A and Single are still rendered.
        assertEquals(listOf("A", "Single"), contents())
    }

    @Test
    fun hideAllAndReleaseHideEveryShowingWidget() {
        show(A::class.java)
        val kept = show(Kept::class.java)
        c.hideAllWidget()
        idle(1000)
        // hideAllWidget dismisses both widgets, but only A, which is not kept, is released.
        assertEquals(listOf("A dismiss", "A release", "A show true", "Kept dismiss", "Kept show true"), log.sorted())
        log.clear()
        c.showWidget(kept)
        // Release dismisses and then releases even the kept widget and clears all rendered
        // children.
        fx.player.release()
        idle(1000)
        assertEquals(listOf("Kept show true", "Kept dismiss", "Kept release"), log)
        assertEquals(0, render.childCount)
    }

    @Test
    fun removeAndReleaseTakeOutAHiddenKeptWidget() {
        // The same scenario runs once ending with removeWidget and once ending with player
        // release.
        for (end in listOf<(Token) -> Unit>({ c.removeWidget(it) }, { fx.player.release() })) {
            log.clear()
            val kept = show(Kept::class.java)
            c.hideWidget(kept)
            // hideAllWidget on an already hidden widget adds no second dismiss.
            c.hideAllWidget()
            end(kept)
            idle(1000)
            // Showing through a removed token does nothing, and the token reports isRemoved.
            c.showWidget(kept)
            assertTrue(kept.isRemoved)
            assertEquals(listOf("Kept show true", "Kept dismiss", "Kept release"), log)
        }
    }

    @Test
    fun widgetWithoutContextConstructorIsRefused() {
        assertThrows(IllegalStateException::class.java) { c.showWidget(NoContext::class.java) }
    }
}
