package com.qiniu.qplayer2ext.commonplayer.layer.render

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import com.qiniu.qmedia.component.player.QPlayerRenderHandler
import com.qiniu.qplayer2ext.commonplayer.layer.IPlayerLayer

/**
 * 渲染画面所用的 View 类型
 */
enum class ScreenRenderType {
    SURFACE_VIEW,
    TEXTURE_VIEW
}

/**
 * 渲染层：把 View 的 surface 交给播放器内核的渲染处理者，surface 销毁时收回
 */
class PlayerRenderLayer(
    context: Context,
    private val mRenderHandler: QPlayerRenderHandler,
    screenRenderType: ScreenRenderType
) : IPlayerLayer {

    private val mRenderView: View = when (screenRenderType) {
        ScreenRenderType.SURFACE_VIEW -> SurfaceView(context).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    mRenderHandler.setSurface(holder.surface)
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    mRenderHandler.setSurface(null)
                }
            })
        }
        ScreenRenderType.TEXTURE_VIEW -> TextureView(context).apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    mRenderHandler.setSurface(Surface(surface))
                }

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    mRenderHandler.surface?.release()
                    mRenderHandler.setSurface(null)
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            }
        }
    }

    override fun getView(): View {
        return mRenderView
    }
}
