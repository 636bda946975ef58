package com.qiniu.qplayer2ext.commonplayer.layer.gesture

/**
 * 手势回调的优先级: a larger value is asked first; the add methods default to 2.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class GestureGroupPriority
