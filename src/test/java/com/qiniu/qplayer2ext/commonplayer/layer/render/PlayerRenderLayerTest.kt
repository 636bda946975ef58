/*
 * Checks that the render layer hands its view's drawing surface to the player context's render
 * handler and clears it when the surface is destroyed. The default SurfaceView is checked, and so
 * is a TextureView chosen through the screen render type.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.render

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import com.qiniu.qplayer2ext.PlayerFixture
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PlayerRenderLayerTest {
    @Test
    fun surfaceViewHandsItsSurfaceToTheRenderHandler() {
        val f = PlayerFixture()
        val render = f.core.mPlayerContext.playerRenderHandler
        val surface = Surface(SurfaceTexture(0))
        // A dynamic proxy stands in for the holder: it returns this surface from any call, so the
        // layer gets exactly this Surface from getSurface.
        val holder = Proxy.newProxyInstance(SurfaceHolder::class.java.classLoader, arrayOf(SurfaceHolder::class.java)) { _, _, _ -> surface } as SurfaceHolder
        // These are the callbacks the layer registered on Robolectric's fake holder of the
        // container's first child.
        val callbacks = shadowOf(f.container.getChildAt(0) as SurfaceView).fakeSurfaceHolder.callbacks
        callbacks.forEach { it.surfaceCreated(holder) }
        assertSame(surface, render.surface)
        callbacks.forEach { it.surfaceDestroyed(holder) }
        assertNull(render.surface)
    }

    @Test
    fun textureViewHandsASurfaceOfItsTexture() {
        val f = PlayerFixture(screenRenderType = ScreenRenderType.TEXTURE_VIEW)
        val render = f.core.mPlayerContext.playerRenderHandler
        val listener = (f.container.getChildAt(0) as TextureView).surfaceTextureListener!!
        val texture = SurfaceTexture(0)
        listener.onSurfaceTextureAvailable(texture, 1, 1)
        // The TextureView path wraps the texture in a Surface of its own, so the test can check
        // only that a surface is set, not which one.
        assertNotNull(render.surface)
        listener.onSurfaceTextureDestroyed(texture)
        assertNull(render.surface)
    }
}
