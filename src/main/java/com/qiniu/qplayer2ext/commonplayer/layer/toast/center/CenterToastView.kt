package com.qiniu.qplayer2ext.commonplayer.layer.toast.center

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.qiniu.qplayer2ext.common.measure.DpUtils
import com.qiniu.qplayer2ext.commonplayer.layer.toast.PlayerToast

/**
 * 中央toast，同一时间只展示一条，新的替换旧的，展示时长到了即隐藏
 */
class CenterToastView(
    context: Context,
    rootFrameLayout: FrameLayout
) {

    private val mHandler = Handler(Looper.getMainLooper())

    private val mDismissRunnable = Runnable { dismiss() }

    private val mTextView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(0x99000000.toInt())
        val padding = DpUtils.dpToPx(12)
        setPadding(padding, padding / 2, padding, padding / 2)
        visibility = View.GONE
    }

    init {
        rootFrameLayout.addView(
            mTextView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
    }

    fun showToast(toast: PlayerToast) {
        mHandler.removeCallbacks(mDismissRunnable)
        mTextView.text = toast.text
        mTextView.visibility = View.VISIBLE
        mHandler.postDelayed(mDismissRunnable, toast.duration)
    }

    fun dismiss() {
        mHandler.removeCallbacks(mDismissRunnable)
        mTextView.visibility = View.GONE
    }

    fun release() {
        dismiss()
    }

    fun scale(scale: Float) {
        mTextView.scaleX = scale
        mTextView.scaleY = scale
    }
}
