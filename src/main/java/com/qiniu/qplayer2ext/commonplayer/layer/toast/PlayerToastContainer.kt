/*
 * Hosts the player's toast layer: one FrameLayout, returned by getView, holds a left toast list
 * and a center toast view, and showToast and dismissToast send each toast to one of them by its
 * location value. refreshToast scales both views and sets a default bottom padding for each screen
 * type and orientation, unless setPadding has supplied a rect. After release, showToast ignores
 * new toasts.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.toast

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout

import com.qiniu.qplayer2ext.common.measure.DpUtils
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation
import com.qiniu.qplayer2ext.commonplayer.layer.IPlayerLayer
import com.qiniu.qplayer2ext.commonplayer.layer.toast.center.CenterToastView
import com.qiniu.qplayer2ext.commonplayer.layer.toast.left.LeftToastView
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType

class PlayerToastContainer(
    private val mContext: Context
) : IPlayerLayer, IPlayerToastContainer {

    companion object {
        //横全屏下，底部控件区域高度
        private val LANDSCAPE_FULLSCREEN_BOTTOM_PADDING = DpUtils.dpToPx(96)
        //竖全屏下，底部控件区域高度
        private val VERTICAL_FULLSCREEN_BOTTOM_PADDING = DpUtils.dpToPx(238)
        //半屏下，底部控件区域高度
        private val THUMB_BOTTOM_PADDING = DpUtils.dpToPx(36)

        private val WINDOW_INSET_LEFT_PADDING = DpUtils.dpToPx(8)
    }

    /**
     * Main-thread handler shared with the left toast list; release clears every pending callback
     * and message on it.
     */
    private var mMainHandler = Handler(Looper.getMainLooper())

    private val mToastRootViewFL = FrameLayout(mContext)

    //左部toast列表
    private val mLeftToastView = LeftToastView(
        mContext,
        mToastRootViewFL,
        mMainHandler
    )

    //中央toast view
    private val mCenterToastView =
        CenterToastView(
            mContext,
            mToastRootViewFL
        )

    private var mCurrentScreenType = ScreenType.NONE

    private var mCurrentDisplayOrientation = DisplayOrientation.NONE

    private var mIsReleased = false

    /**
     * Stays null until setPadding is called; after that, refreshToast no longer applies its
     * per-mode bottom padding, so the caller's rect survives mode changes.
     */
    private var mPaddingRect:Rect? = null

    init {
        // The stored state starts as NONE/NONE, so this first call is never skipped: it applies
        // the half-screen setup, scale 0.8 and THUMB_BOTTOM_PADDING.
        refreshToast(ScreenType.HALF_SCREEN, DisplayOrientation.LANDSCAPE)
    }

    override fun getView(): View = mToastRootViewFL

    override fun showToast(toast: PlayerToast) {
        if(mIsReleased){
            return
        }
        // Locations other than the two handled values are dropped silently.
        when (toast.location) {
            // 左侧toast
            32 -> {
                mLeftToastView.addToast(toast)
            }
            // 中央toast
            33 -> {
                mCenterToastView.showToast(toast)
            }
        }
    }

    override fun setPadding(rect: Rect) {
        mPaddingRect = rect
        mToastRootViewFL.setPadding(rect.left,rect.top,rect.right,rect.bottom)
    }

    /**
     * Unlike showToast, this does not check the released flag, and the center view is dismissed
     * whichever center toast is passed.
     */
    override fun dismissToast(toast: PlayerToast) {
        when {
            toast.location == 32 -> {
                mLeftToastView.removeToast(toast)
            }
            toast.location == 33 -> {
                mCenterToastView.dismiss()
            }
        }
    }

    override fun refreshToast(screenType: ScreenType, displayOrientation: DisplayOrientation) {
        // An unchanged pair is a no-op, e.g. FULL_SCREEN with LANDSCAPE reported twice rescales
        // only once.
        if (mCurrentScreenType == screenType && mCurrentDisplayOrientation == displayOrientation) {
            return
        }
        mCurrentScreenType = screenType
        mCurrentDisplayOrientation = displayOrientation
        // A pair matching no branch, such as FULL_SCREEN with orientation NONE, still updates the
        // stored state but leaves scale and padding unchanged.
        when {
            (mCurrentScreenType == ScreenType.REVERSE_FULL_SCREEN || mCurrentScreenType == ScreenType.FULL_SCREEN)
                    && mCurrentDisplayOrientation == DisplayOrientation.LANDSCAPE -> {
                mLeftToastView.scale(1f)
                if(mPaddingRect == null) {
                    mToastRootViewFL.setPadding(0, 0, 0, LANDSCAPE_FULLSCREEN_BOTTOM_PADDING)
                }
                mCenterToastView.scale(1f)
            }
            (mCurrentScreenType == ScreenType.REVERSE_FULL_SCREEN || mCurrentScreenType == ScreenType.FULL_SCREEN)
                    && mCurrentDisplayOrientation == DisplayOrientation.VERTICAL -> {
                mLeftToastView.scale(1f)
                if(mPaddingRect == null) {
                    mToastRootViewFL.setPadding(0, 0, 0, VERTICAL_FULLSCREEN_BOTTOM_PADDING)
                }
                mCenterToastView.scale(1f)
            }
            mCurrentScreenType == ScreenType.HALF_SCREEN -> {
                mLeftToastView.scale(0.8f)
                if(mPaddingRect == null) {
                    mToastRootViewFL.setPadding(0, 0, 0, THUMB_BOTTOM_PADDING)
                }
                mCenterToastView.scale(0.8f)
            }
        }
    }

    internal fun release() {
        mIsReleased = true
        mLeftToastView.removeAll()
        mCenterToastView.release()
        mMainHandler.removeCallbacksAndMessages(null)
    }
}
