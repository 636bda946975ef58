package com.qiniu.qplayer2ext.commonplayer.layer.toast.left

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.qiniu.qplayer2ext.common.measure.DpUtils
import com.qiniu.qplayer2ext.commonplayer.layer.toast.PlayerToast

/**
 * 左下角toast列表，每条toast一行，展示时长到了即移出列表
 * @param mHandler 用于定时移除，以toast本身为token
 */
class LeftToastView(
    context: Context,
    rootFrameLayout: FrameLayout,
    private val mHandler: Handler
) {

    private val mToasts = ArrayList<PlayerToast>()

    private val mAdapter = object : AbsToastListAdapter(mToasts) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbsToastViewHolder {
            val textView = TextView(parent.context).apply {
                setTextColor(Color.WHITE)
                setBackgroundColor(0x99000000.toInt())
                val padding = DpUtils.dpToPx(8)
                setPadding(padding, padding / 2, padding, padding / 2)
                layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = DpUtils.dpToPx(4) }
            }
            return object : AbsToastViewHolder(textView) {
                override fun bindPlayerToast(toast: PlayerToast, adapter: AbsToastListAdapter) {
                    textView.text = toast.text
                }
            }
        }
    }

    // 高度随内容，列表为空时不占区域，不拦截触摸
    private val mRecyclerView = LeftToastRecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = mAdapter
        // 无移除动画，到时即从列表消失
        itemAnimator = null
        // 以左下角为缩放中心
        pivotX = 0f
        addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> v.pivotY = v.height.toFloat() }
    }

    init {
        rootFrameLayout.addView(
            mRecyclerView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.START
            )
        )
    }

    fun addToast(toast: PlayerToast) {
        mToasts.add(toast)
        mAdapter.notifyItemInserted(mToasts.size - 1)
        mHandler.postAtTime({ removeToast(toast) }, toast, SystemClock.uptimeMillis() + toast.duration)
    }

    fun removeToast(toast: PlayerToast) {
        mHandler.removeCallbacksAndMessages(toast)
        val index = mToasts.indexOf(toast)
        if (index >= 0) {
            mToasts.removeAt(index)
            mAdapter.notifyItemRemoved(index)
        }
    }

    fun removeAll() {
        mToasts.forEach { mHandler.removeCallbacksAndMessages(it) }
        mToasts.clear()
        mAdapter.notifyDataSetChanged()
    }

    fun scale(scale: Float) {
        mRecyclerView.scaleX = scale
        mRecyclerView.scaleY = scale
    }
}
