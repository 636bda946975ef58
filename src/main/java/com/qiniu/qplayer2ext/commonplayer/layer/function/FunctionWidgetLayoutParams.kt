package com.qiniu.qplayer2ext.commonplayer.layer.function

import android.graphics.drawable.Drawable

/**
 * 功能组件的布局参数
 * width、height 同 ViewGroup.LayoutParams（-1 为 MATCH_PARENT，-2 为 WRAP_CONTENT）
 */
class FunctionWidgetLayoutParams(val width: Int, val height: Int) {

    /**
     * 层级类型，type 越大层级越高
     */
    var functionType: FunctionType = FunctionType.NORMAL

    /**
     * 对齐方式，决定位置和默认动画
     */
    var layoutType: LayoutAlignType = LayoutAlignType.CENTER

    var leftMargin: Int = 0
    var topMargin: Int = 0
    var rightMargin: Int = 0
    var bottomMargin: Int = 0

    /**
     * 进入/退出动画：0 为未设置（使用默认动画），-1 为无动画
     */
    var enterAnim: Int = 0
    var exitAnim: Int = 0

    /**
     * 标志位 1：点击背景时隐藏；标志位 2：内容拦截点击事件
     */
    var flag: Int = 0

    /**
     * 铺满整个功能层的背景
     */
    var backgroundDrawable: Drawable? = null

    /**
     * 与另一份参数是否不同，other 为 null 时也算不同
     */
    fun different(other: FunctionWidgetLayoutParams?): Boolean {
        return other == null
                || width != other.width
                || height != other.height
                || functionType != other.functionType
                || layoutType != other.layoutType
                || leftMargin != other.leftMargin
                || topMargin != other.topMargin
                || rightMargin != other.rightMargin
                || bottomMargin != other.bottomMargin
                || enterAnim != other.enterAnim
                || exitAnim != other.exitAnim
                || flag != other.flag
                || backgroundDrawable != other.backgroundDrawable
    }

    /**
     * 按 type 升序声明，枚举比较依赖声明顺序
     */
    enum class FunctionType(val type: Int) {
        EMBEDDED_VIEW(0),
        NORMAL(1),
        POPUP_WINDOW(2),
        DIALOG(3)
    }

    /**
     * align 为位标志，可以组合，如 LayoutAlignType(LEFT.align or BOTTOM.align)
     */
    data class LayoutAlignType(val align: Int) {
        companion object {
            val LEFT = LayoutAlignType(1)
            val TOP = LayoutAlignType(2)
            val RIGHT = LayoutAlignType(4)
            val BOTTOM = LayoutAlignType(8)
            val CENTER = LayoutAlignType(16)
            val UNDEFINED = LayoutAlignType(32)
        }
    }
}
