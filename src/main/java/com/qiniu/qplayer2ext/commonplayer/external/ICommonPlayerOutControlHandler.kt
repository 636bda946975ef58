/*
 * Exposes outward player control: callers request an episode switch by id, and observers read the
 * latest switched id from a BehaviorSubject, which replays its last value, or playlist changes
 * from a PublishSubject.
 */
package com.qiniu.qplayer2ext.commonplayer.external

import android.os.Bundle

import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams

import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

interface ICommonPlayerOutControlHandler<T : CommonPlayableParams> {
    // 尚无切换记录时为 0
    val currentVideoId: Long
        get() = switchVideoIdSubject.value?.first ?: 0

    /**
     * 播放新的集
     */
    fun switchVideo(id: Long, params: Bundle? = null)

    /**
     * ID 变化的通知
     */
    val switchVideoIdSubject: BehaviorSubject<Pair<Long, Bundle?>>

    /**
     * 播放列表发生改变
     */
    val switchPlayableParamsSubject: PublishSubject<T>
}
