package com.qiniu.qplayer2ext.commonplayer.layer.gesture

import android.view.MotionEvent

/**
 * 播放器长按监听
 */
interface OnLongPressListener {

    /**
     * 长按事件
     * @return Boolean 事件是否已处理 true:处理业务返回 false:继续向上抛,处理弱业务返回 false,强业务默认返回true
     */
    fun onLongPress(event: MotionEvent?):Boolean


    /**
     * 长按事件结束
     */
    fun onLongPressEnd(event: MotionEvent?){

    }
}
