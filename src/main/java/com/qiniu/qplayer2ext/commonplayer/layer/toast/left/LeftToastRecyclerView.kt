/*
 * Toast list that lets touches through where no row is shown: an ACTION_DOWN outside every child
 * makes dispatchTouchEvent return false, so other views take the gesture.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.toast.left

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LeftToastRecyclerView: RecyclerView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * 手指触碰到当前RecyclerView的区域不能直接拦截，需要经过判断，判断action_down事件发生区域
     * 是否命中当前显示的item，如未命中，则不处理，交给parent
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Declining the down event means this view gets none of the rest of that gesture.
        if(ev.action == MotionEvent.ACTION_DOWN && checkEventInValid(ev)){
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun checkEventInValid(event: MotionEvent):Boolean{
        val itemSize = childCount
        // With no rows, the event goes to normal RecyclerView handling.
        if(itemSize <= 0) {
            return false
        }
        for (i in 0 until itemSize) {
            val view: View? = getChildAt(i)
            if(view != null){
                // Bounds are inclusive, e.g. y=40 hits a child with top 0 and bottom 40.
                val isHitY = event.y >= view.top && event.y <= view.bottom
                val isHitX = event.x >= view.left && event.x <= view.right
                if(isHitX && isHitY){
                    return false
                }
            }
        }
        return true
    }
}
