package com.qiniu.qplayer2ext.common.measure

import android.content.res.Resources

/**
 * dp 与 px 换算，按系统屏幕密度，无需 Context（可在静态初始化中调用）
 */
object DpUtils {
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
