/*
 * Plays a list of videos in sequence, where each video has one or more playable entries read from
 * a CommonPlayerDataSource, and tells listeners about each transition. A switch call picks a video
 * and an entry index. It then moves three slots along (previous, current, switching), pushes the
 * target onto two Rx subjects and fires will-change events. The player's state callbacks finish
 * the step: PREPARE makes the switching target current and fires start events, and COMPLETED fires
 * completion events. When the data source reports an update through onUpdate, listeners get a
 * set-changed event.
 */
package com.qiniu.qplayer2ext.commonplayer.controller

import android.os.Bundle
import com.qiniu.qmedia.component.player.QIPlayerStateChangeListener
import com.qiniu.qmedia.component.player.QPlayerState
import com.qiniu.qplayer2ext.common.collection.Collections
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayerDataSource
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.LinkedList

/**
 * Serves as the player's state listener and the data source's update listener. Because items only
 * become current when onStateChanged receives PREPARE, it has to be attached to the player's state
 * changes.
 */
class CommonPlayerController<P : CommonPlayableParams, V : CommonVideoParams>(
        private val mDataSource: CommonPlayerDataSource<P, V>
) : ICommonPlayerControlHandler<P, V>, QIPlayerStateChangeListener, CommonPlayerDataSource.DataSourceUpdateListener {

    /**
     * Holds the id and bundle of the last video switched to. As a BehaviorSubject it replays that
     * pair to new subscribers, and switchPlayableParams reads its value back to tell whether the
     * video changed.
     */
    private val switchVideoIdSubject: BehaviorSubject<Pair<Long, Bundle?>> = BehaviorSubject.create()
    override fun getSwitchVideoIdSubject(): BehaviorSubject<Pair<Long, Bundle?>> {
        return switchVideoIdSubject
    }

    init {
        mDataSource.setDataSourceUpdateListener(this)
    }

    fun changeDataSource(datasource: CommonPlayerDataSource<P, V>) {
    }

    fun updateDataSource(updater: CommonPlayerDataSource.CommonPlayableParamsUpdater<P, V>) {
        mDataSource.updateDataSource(updater)
    }

    /**
     * Target chosen by the latest switch call. Next-video and next-entry navigation start from it,
     * even before the player has prepared it.
     */
    private var mSwitchingVideoParams: V? = null
    private var mSwitchPlayableParamsIndex: Int = 0
    /**
     * Bundle from the last switch that changed the video id. It goes out with every will-change
     * event, so an entry switch within the same video reuses it.
     */
    private var mSwitchVideoParams: Bundle? = null

    /**
     * Item the player is taken to be on. A switch sets it from the old target, and PREPARE sets it
     * from the new target.
     */
    private var mCurrentVideoParams: V? = null
    private var mCurrentPlayableParamsIndex: Int = 0

    /**
     * Item that was current before the last switch. It is the old side of will-change events and
     * decides whether a video start fires.
     */
    private var mPreviousVideoParams: V? = null
    private var mPreviousPlayableParamsIndex: Int = 0

    private val mCommonVideoPlayEventDispatcher: CommonVideoPlayEventDispatcher = CommonVideoPlayEventDispatcher()

    private val mCommonVideoPlayEventListeners: Collections.SafeIteratorList<ICommonPlayerControlHandler.ICommonVideoPlayEventListener<P, V>> = Collections.safeIteratorList(
            LinkedList<ICommonPlayerControlHandler.ICommonVideoPlayEventListener<P, V>>()
    )

    override fun addVideoPlayEventListener(listener: ICommonPlayerControlHandler.ICommonVideoPlayEventListener<P, V>) {
        mCommonVideoPlayEventListeners.add(listener)
    }

    override fun removeVideoPlayEventListener(listener: ICommonPlayerControlHandler.ICommonVideoPlayEventListener<P, V>) {
        mCommonVideoPlayEventListeners.remove(listener)
    }

    /**
     * Counts only switches that changed the video id, not entry switches or replays.
     */
    private var mSwitchCount: Int = 0

    /**
     * Moves the slots by one: previous takes current, current takes the old target, and the
     * arguments become the target. Example from the empty state, switching to video 5: previous
     * and current stay null, the target becomes 5 at index 0, the id subject has no value so the
     * count becomes 1 and (5, params) is emitted, and since the null previous differs from the
     * target a video will-change is attempted.
     */
    private fun switchPlayableParams(
            videoParams: V,
            playableParams: P,
            index: Int,
            params: Bundle? = null
    ) {
        // 更改数据
        mPreviousVideoParams = mCurrentVideoParams
        mPreviousPlayableParamsIndex = mCurrentPlayableParamsIndex

        mCurrentVideoParams = mSwitchingVideoParams
        mCurrentPlayableParamsIndex = mSwitchPlayableParamsIndex

        mSwitchingVideoParams = videoParams
        mSwitchPlayableParamsIndex = index

        // With no earlier emission the value is null, so the first switch always counts. A switch
        // to the same id neither counts, re-emits nor replaces mSwitchVideoParams.
        if (videoParams.id != (getSwitchVideoIdSubject().value?.first ?: null)) {
            mSwitchCount++
            mSwitchVideoParams = params
            getSwitchVideoIdSubject().onNext(Pair(mSwitchingVideoParams!!.id, params))
        }
        // Published on every switch, including entry changes and replays. A PublishSubject does
        // not replay it to later subscribers.
        getSwitchPlayableParamsSubject().onNext(playableParams)

        // Compares with equals on V. On a replay previous and target are the same item, so only
        // the playable will-change below fires.
        if (mPreviousVideoParams != mSwitchingVideoParams) {
            mCommonVideoPlayEventDispatcher.dispatchVideoParamsWillChange(
                    oldVideo = mPreviousVideoParams,
                    newVideo = mSwitchingVideoParams!!
            )
        }
        // The old entry is looked up again by id and index rather than kept; with no previous
        // video, id 0 is queried. as? P gives null when the result is not a P.
        val old: P? = (mDataSource.getPlayableParams(
                videoId = mPreviousVideoParams?.id ?: 0,
                index = mPreviousPlayableParamsIndex
        ) as? P)

        val new: P? = (mDataSource.getPlayableParams(
                videoId = mSwitchingVideoParams?.id ?: 0,
                index = mSwitchPlayableParamsIndex
        ) as? P)

        // The new entry has to resolve to a P; if it is null the !! throws after both subjects
        // have already emitted.
        mCommonVideoPlayEventDispatcher.dispatchPlayableParamsWillChange(
                oldPlayable = old,
                newPlayable = new!!,
                oldVideo = mPreviousVideoParams,
                newVideo = mSwitchingVideoParams!!
        )
    }

    /**
     * Does nothing when there is no first video or it has no entry at index 0.
     */
    fun switchFirstVideo(params: Bundle? = null) {
        mDataSource.getFirstVideoParams()?.let { video ->
            mDataSource.getPlayableParams(
                    videoId = video.id,
                    index = 0
            )?.let {
                switchPlayableParams(
                        video,
                        it,
                        0,
                        params
                )
            }
        }
    }

    /**
     * With nothing switched yet it starts at the first video. At the end of the list
     * getNextVideoParamsById gives null and nothing happens.
     */
    fun switchNextVideo(params: Bundle? = null) {
        if (mSwitchingVideoParams == null) {
            switchFirstVideo(params)
        } else {
            // Advances from the switching target, as hasNextVideo does, so two calls before
            // PREPARE advance twice.
            mDataSource.getNextVideoParamsById(mSwitchingVideoParams!!.id)?.let { video ->
                mDataSource.getPlayableParams(
                        videoId = video.id,
                        index = 0
                )?.let {
                    switchPlayableParams(
                            video,
                            it,
                            0,
                            params
                    )
                }
            }
        }
    }

    /**
     * Always starts at entry 0 of the given video.
     */
    fun switchVideo(videoParams: V, params: Bundle? = null) {
        mDataSource.getPlayableParams(
                videoId = videoParams.id,
                index = 0
        )?.let {
            switchPlayableParams(
                    videoParams,
                    it,
                    0,
                    params
            )
        }
    }

    /**
     * Looks the id up in the data source; unknown ids are ignored.
     */
    override fun switchVideo(id: Long, params: Bundle?) {
        mDataSource.getVideoParams(id)?.let {
            switchVideo(
                    it,
                    params
            )
        }
    }

    /**
     * Switches to the target again at entry 0. The id is the same, so the count and id subject
     * stay unchanged, but playable will-change fires and, after PREPARE, playable start fires
     * without a video start.
     */
    fun replayCurrentVideo(params: Bundle? = null) {
        mSwitchingVideoParams?.let {
            switchVideo(it, params)
        }
    }

    /**
     * 在同一个视频ID下，可能存在多个PlayableParams记录的场景下使用，播放下一个PlayableParams
     */
    fun switchNextPlayableParams() {
        mSwitchingVideoParams?.let { videoParams ->
            val count = mDataSource.getPlayableParamsCount(videoParams)
            // Example: with 3 entries at index 0, 3 > 1 moves to index 1; at index 2, 3 > 3 is
            // false and nothing happens.
            if (count > mSwitchPlayableParamsIndex + 1) {
                mDataSource.getPlayableParams(
                        videoId = videoParams.id,
                        index = mSwitchPlayableParamsIndex + 1
                )?.let {
                    switchPlayableParams(
                            videoParams,
                            it,
                            mSwitchPlayableParamsIndex + 1
                    )
                }
            }
        }
    }

    /**
     * Looks ahead from the switching target, not from the playing item.
     */
    fun hasNextVideo(): Boolean {
        return if (mSwitchingVideoParams == null) false else {
            mDataSource.getNextVideoParamsById(
                    mSwitchingVideoParams!!.id
            ) != null
        }
    }

    /**
     * Example: 2 entries at index 1 gives 2 > 2, so false.
     */
    fun hasNextPlayableParams(): Boolean {
        return if (mSwitchingVideoParams == null) false else {
            val count = mDataSource.getPlayableParamsCount(mSwitchingVideoParams!!)
            count > mSwitchPlayableParamsIndex + 1
        }
    }

    /**
     * Re-reads by the stored id and index, so the result is whatever the data source holds for
     * them now.
     */
    fun getCurrentPlayableParams(): P? {
        return if (mCurrentVideoParams == null) null else {
            mDataSource.getPlayableParams(
                    videoId = mCurrentVideoParams!!.id,
                    index = mCurrentPlayableParamsIndex
            ) as? P
        }
    }

    fun getCurrentVideoParams(): V? {
        return if (mCurrentVideoParams == null) null else {
            mDataSource.getVideoParams(mCurrentVideoParams!!.id)
        }
    }

    fun getCurrentSwitchCount(): Int {
        return mSwitchCount
    }

    fun getSwitchPlayableParams(): P? {
        return if (mSwitchingVideoParams == null) null else {
            mDataSource.getPlayableParams(
                    videoId = mSwitchingVideoParams!!.id,
                    index = mSwitchPlayableParamsIndex
            ) as? P
        }
    }

    fun getSwitchVideoParams(): V? {
        return if (mSwitchingVideoParams == null) null else {
            mDataSource.getVideoParams(mSwitchingVideoParams!!.id)
        }
    }

    /**
     * Completes the second half of a switch; PLAYING and other states are ignored.
     */
    override fun onStateChanged(state: QPlayerState) {
        when (state) {
            // Expects a current video. If the current index is the last entry, all-completed is
            // sent before playable-completed; for example, 2 entries at index 1 gives 2 == 2.
            QPlayerState.COMPLETED -> {
                // 播放完毕，分发完成事件
                if (mDataSource.getPlayableParamsCount(
                                mCurrentVideoParams!!.id
                        ) == mCurrentPlayableParamsIndex + 1) {
                    mCommonVideoPlayEventDispatcher.dispatchAllVideoParamsCompleted(mCurrentVideoParams!!)
                }
                mCommonVideoPlayEventDispatcher.dispatchPlayableParamsCompleted(
                        (mDataSource.getPlayableParams(
                                videoId = mCurrentVideoParams?.id ?: 0,
                                index = mCurrentPlayableParamsIndex
                        ) as? P)!!,
                        mCurrentVideoParams!!
                )
            }
            QPlayerState.PREPARE -> {
                // Makes the target current. Video start fires only when the target differs by
                // equals from the item that was current before the last switch, so entry changes
                // within one video fire only playable start.
                mCurrentPlayableParamsIndex = mSwitchPlayableParamsIndex
                mCurrentVideoParams = mSwitchingVideoParams
                if (mSwitchingVideoParams != mPreviousVideoParams) {
                    mCommonVideoPlayEventDispatcher.dispatchVideoParamsStart(mCurrentVideoParams!!)
                }

                mCommonVideoPlayEventDispatcher.dispatchPlayableParamsStart(
                        (mDataSource.getPlayableParams(
                                videoId = mCurrentVideoParams?.id ?: 0,
                                index = mCurrentPlayableParamsIndex
                        ) as? P)!!,
                        mCurrentVideoParams!!
                )
            }
            QPlayerState.PLAYING -> {
            }
            else -> {
            }
        }
    }

    /**
     * Data-source callback registered in init; forwards it to listeners as a set-changed event.
     */
    override fun onUpdate() {
        mCommonVideoPlayEventDispatcher.dispatchVideoParamsSetChanged()
    }

    /**
     * Inner class so it can read the listener list and mSwitchVideoParams; each method calls every
     * registered listener.
     */
    private inner class CommonVideoPlayEventDispatcher {
        fun dispatchVideoParamsStart(videoParams: V) {
            mCommonVideoPlayEventListeners.forEach {
                it.onVideoParamsStart(videoParams)
            }
        }

        fun dispatchPlayableParamsWillChange(
                oldPlayable: P?,
                newPlayable: P,
                oldVideo: V?,
                newVideo: V
        ) {
            mCommonVideoPlayEventListeners.forEach {
                it.onPlayableParamsWillChange(
                        oldVideoPlayableParams = oldPlayable,
                        oldVideoParams = oldVideo,
                        newVideoPlayableParams = newPlayable,
                        newVideoParams = newVideo,
                        params = mSwitchVideoParams
                )
            }
        }

        fun dispatchVideoParamsWillChange(
                oldVideo: V?,
                newVideo: V
        ) {
            // Both items are read again from the data source. If either is missing, including when
            // there is no old video and id 0 has no entry, no listener is told.
            val oldParams = mDataSource.getVideoParams(oldVideo?.id ?: 0) ?: return
            val newParams = mDataSource.getVideoParams(newVideo.id) ?: return
            mCommonVideoPlayEventListeners.forEach {
                @Suppress("UNCHECKED_CAST")
                it.onVideoParamsWillChange(
                        oldVideoParams = oldParams as V,
                        newVideoParams = newParams as V,
                        params = mSwitchVideoParams
                )
            }
        }

        fun dispatchPlayableParamsStart(playable: P, video: V) {
            mCommonVideoPlayEventListeners.forEach {
                it.onPlayableParamsStart(playable, video)
            }
        }

        fun dispatchPlayableParamsCompleted(playable: P, video: V) {
            mCommonVideoPlayEventListeners.forEach {
                it.onPlayableParamsCompleted(playable, video)
            }
        }

        fun dispatchVideoParamsCompleted(video: V) {
            mCommonVideoPlayEventListeners.forEach {
                it.onVideoParamsCompleted(video)
            }
        }

        fun dispatchAllVideoParamsCompleted(video: V) {
            mCommonVideoPlayEventListeners.forEach {
                it.onAllVideoParamsCompleted(video)
            }
        }

        fun dispatchVideoParamsSetChanged() {
            mCommonVideoPlayEventListeners.forEach {
                it.onVideoParamsSetChanged()
            }
        }
    }

    /**
     * Carries the entry chosen by each switch; unlike the id subject it holds no current value.
     */
    private val switchPlayableParamsSubject: PublishSubject<P> = PublishSubject.create()

    override fun getSwitchPlayableParamsSubject(): PublishSubject<P> {
        return switchPlayableParamsSubject
    }

    /**
     * Uses the interface's default implementation.
     */
    override fun getCurrentVideoId(): Long {
        return super.getCurrentVideoId()
    }
}
