package com.qiniu.qplayer2ext.common.thread

/**
 * The qualifier which is used for taggin a {@link MonitorThreadTask}'s pool name.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.SOURCE)
annotation class PoolName
