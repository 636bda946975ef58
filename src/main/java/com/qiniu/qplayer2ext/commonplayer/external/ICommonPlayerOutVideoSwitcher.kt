/*
 * Lets outside code switch videos by id or by playable params, through subjects that publish those
 * requests.
 */
package com.qiniu.qplayer2ext.commonplayer.external

import android.os.Bundle

import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams

import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

interface ICommonPlayerOutVideoSwitcher<T3 : CommonPlayableParams> {
    val switchVideoIdSubject: BehaviorSubject<Pair<Long, Bundle?>>
    val switchPlayableParamsSubject: PublishSubject<T3>

    fun switchVideo(id: Long, params: Bundle? = null): Boolean

    /**
     * Reads the latest id held by the behavior subject, or 0 if none was emitted yet.
     */
    fun getCurrentVideoId(): Long {
        return switchVideoIdSubject.value?.first ?: 0
    }
}
