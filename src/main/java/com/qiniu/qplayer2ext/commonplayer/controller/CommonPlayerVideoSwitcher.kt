/*
 * Tracks which video, and which of its playable params, a player is moving to, is playing and
 * played before, and turns switches and player state changes into listener events. Each switch
 * call resolves a target from the data source and hands it to switchPlayableParams, which shifts
 * the three slots (previous, current, switching), emits on the two subjects and announces the
 * coming change. When the player reports PREPARE, the switch target becomes current and start
 * events are sent; on COMPLETED, completion events go out for the playable params, the video and
 * the whole list as each runs out. A switch must come before PREPARE or COMPLETED, since both
 * handlers assert that a current video exists.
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
 * Listens both to the player, for state changes, and to its data source, for set updates; most
 * getters look the stored values up again in mDataSource by video id and index.
 */
class CommonPlayerVideoSwitcher<P : CommonPlayableParams, V : CommonVideoParams>(
        private val mDataSource: CommonPlayerDataSource<P, V>
) : ICommonPlayerVideoSwitcher<P, V>, QIPlayerStateChangeListener, CommonPlayerDataSource.DataSourceUpdateListener {
    /**
     * Replays the latest (video id, bundle) pair to new subscribers and also serves as the memory
     * that switchPlayableParams compares against, so it emits only when the target id differs from
     * the last one.
     */
    override val switchVideoIdSubject: BehaviorSubject<Pair<Long, Bundle?>> = BehaviorSubject.create()
    /**
     * Emits on every switch, including a move to another playable params of the same video or a
     * replay.
     */
    override val switchPlayableParamsSubject: PublishSubject<P> = PublishSubject.create()
    /**
     * The three video/index pairs form a history: switching is the latest request, current is what
     * was prepared or requested before it, and previous is the one before that.
     */
    private var mSwitchingVideoParams: V? = null // 正在切换的视频参数
    private var mSwitchPlayableParamsIndex: Int = 0 // 正在切换的可播放参数索引
    /**
     * Set only when the video id changes, so later switches within the same video still hand
     * listeners the bundle given at that id change.
     */
    internal var mSwitchVideoParams: Bundle? = null // 正在切换的视频切换参数
    private var mCurrentVideoParams: V? = null // 当前播放的视频参数
    private var mCurrentPlayableParamsIndex: Int = 0 // 当前播放的可播放参数索引
    private var mPreviousVideoParams: V? = null // 上一次播放的视频参数
    private var mPreviousPlayableParamsIndex: Int = 0 // 上一次播放的可播放参数索引
    private val mCommonVideoPlayEventDispatcher = CommonVideoPlayEventDispatcher()
    /**
     * Wraps a LinkedList; each dispatch method walks it with forEach.
     */
    private val mCommonVideoPlayEventListeners = Collections.safeIteratorList<ICommonPlayerVideoSwitcher.ICommonVideoPlayEventListener<P, V>>(
        LinkedList()
    )
    /**
     * Counts changes of video id only and is read through getCurrentSwitchCount.
     */
    private var mSwitchCount: Int = 0 // 视频切换次数

    /**
     * Fans each event out to every registered listener; only the will-change events add the bundle
     * held in mSwitchVideoParams.
     */
    inner class CommonVideoPlayEventDispatcher {
        fun dispatchVideoParamsStart(videoParams: V) {
            mCommonVideoPlayEventListeners.forEach { it.onVideoParamsStart(videoParams) }
        }

        fun dispatchVideoParamsWillChange(old: V?, new: V) {
            // With no old video the old parameters are null. If the data source has nothing for
            // the old video's id, or for the new id, no event is sent.
            val oldVideoParams = old?.let { mDataSource.getVideoParams(it.id) ?: return }
            val newVideoParams = mDataSource.getVideoParams(new.id) ?: return
            mCommonVideoPlayEventListeners.forEach {
                it.onVideoParamsWillChange(
                    oldVideoParams,
                    newVideoParams,
                    mSwitchVideoParams,
                )
            }
        }

        fun dispatchPlayableParamsStart(playableParams: P, videoParams: V) {
            mCommonVideoPlayEventListeners.forEach { it.onPlayableParamsStart(playableParams, videoParams) }
        }

        /**
         * The old playable params and old video are null on the first switch, when no previous
         * video exists.
         */
        fun dispatchPlayableParamsWillChange(oldPlayableParams: P?, newPlayableParams: P, oldVideoParams: V?, newVideoParams: V) {
            mCommonVideoPlayEventListeners.forEach {
                it.onPlayableParamsWillChange(
                    oldPlayableParams,
                    oldVideoParams,
                    newPlayableParams,
                    newVideoParams,
                    mSwitchVideoParams
                )
            }
        }

        fun dispatchPlayableParamsCompleted(playableParams: P, videoParams: V) {
            mCommonVideoPlayEventListeners.forEach { it.onPlayableParamsCompleted(playableParams, videoParams) }
        }

        fun dispatchVideoParamsCompleted(videoParams: V) {
            mCommonVideoPlayEventListeners.forEach { it.onVideoParamsCompleted(videoParams) }
        }

        fun dispatchAllVideoParamsCompleted() {
            mCommonVideoPlayEventListeners.forEach { it.onAllVideoParamsCompleted() }
        }

        fun dispatchVideoParamsSetChanged() {
            mCommonVideoPlayEventListeners.forEach { it.onVideoParamsSetChanged() }
        }
    }

    init {
        // Registering here lets the data source call onUpdate, which reaches listeners as a
        // set-changed event.
        mDataSource.dataSourceUpdateListener = this
    }

    fun updateDataSource(updater: CommonPlayerDataSource.CommonPlayableParamsUpdater<P, V>) {
        mDataSource.updateDataSource(updater)
    }

    /**
     * Example with no PREPARE in between: a switch to A leaves previous null, current null and
     * switching A; a switch to B gives null, A, B; a switch to C gives A, B, C.
     */
    private fun switchPlayableParams(videoParams: V, playableParams: P, index: Int, params: Bundle? = null) {
        mPreviousVideoParams = mCurrentVideoParams
        mPreviousPlayableParamsIndex = mCurrentPlayableParamsIndex
        mCurrentVideoParams = mSwitchingVideoParams
        mCurrentPlayableParamsIndex = mSwitchPlayableParamsIndex
        mSwitchingVideoParams = videoParams
        mSwitchPlayableParamsIndex = index
        val id = videoParams.id
        // 仅在视频 ID 变化时计数并通知
        if (id != switchVideoIdSubject.value?.first) {
            mSwitchCount++
            mSwitchVideoParams = params
            switchVideoIdSubject.onNext(Pair(mSwitchingVideoParams!!.id, params))
        }
        this.switchPlayableParamsSubject.onNext(playableParams)
        // 播放的视频是不同剧集
        if (mPreviousVideoParams != mSwitchingVideoParams) {
            mCommonVideoPlayEventDispatcher.dispatchVideoParamsWillChange(mPreviousVideoParams, mSwitchingVideoParams!!)
        }
        // The new playable params are read back from the data source by the switch target's id and
        // index; a null there throws.
        mCommonVideoPlayEventDispatcher.dispatchPlayableParamsWillChange(
            mPreviousVideoParams?.let { mDataSource.getPlayableParams(it.id, mPreviousPlayableParamsIndex) },
            mDataSource.getPlayableParams(
                mSwitchingVideoParams?.id ?: 0, mSwitchPlayableParamsIndex
            )!!,
            mPreviousVideoParams,
            mSwitchingVideoParams!!
        )
    }

    /**
     * Always starts at playable index 0; returns false, leaving state unchanged, when the data
     * source has no first video or that video has nothing at index 0.
     */
    fun switchFirstVideo(params: Bundle? = null): Boolean {
        val video = mDataSource.getFirstVideoParams() ?: return false
        val playableParams = mDataSource.getPlayableParams(video.id, 0) ?: return false
        switchPlayableParams(video, playableParams, 0, params)
        return true
    }

    fun switchNextVideo(params: Bundle? = null): Boolean {
        // Nothing has been switched to yet, so the first video is used. Later calls step from the
        // switch target, as hasNextVideo does, so two calls before PREPARE advance twice.
        if (mSwitchingVideoParams == null) {
            return this.switchFirstVideo(params)
        }
        val video = mDataSource.getNextVideoParamsById(mSwitchingVideoParams!!.id) ?: return false
        val playableParams = mDataSource.getPlayableParams(video.id, 0) ?: return false
        switchPlayableParams(video, playableParams, 0, params)
        return true
    }

    /**
     * Selects index 0 of the given video; on a failed lookup it returns false before
     * switchPlayableParams runs, so no state changes.
     */
    fun switchVideo(videoParams: V, params: Bundle? = null): Boolean {
        val playableParams = mDataSource.getPlayableParams(videoParams.id, 0) ?: return false
        switchPlayableParams(videoParams, playableParams, 0, params)
        return true
    }

    /**
     * Resolves the id through the data source first, so an unknown id returns false with no state
     * change.
     */
    override fun switchVideo(id: Long, params: Bundle?): Boolean {
        val videoParams = mDataSource.getVideoParams(id) ?: return false
        return switchVideo(videoParams, params)
    }

    /**
     * Re-switches to the switch target at index 0. Because its id equals the last emitted id,
     * neither the switch count nor switchVideoIdSubject changes, but the playable params subject
     * and the will-change events fire again.
     */
    fun replayCurrentVideo(params: Bundle? = null): Boolean {
        if (mSwitchingVideoParams != null) {
            this.switchVideo(mSwitchingVideoParams!!, params)
            return true
        }
        return false
    }

    /**
     * Moves one index forward within the switch target and passes no bundle; since the id is
     * unchanged, mSwitchVideoParams and the switch count keep their values. Example: with 3
     * playable params at index 1 it moves to 2; at index 2 it returns false.
     */
    fun switchNextPlayableParams(): Boolean {
        if (mSwitchingVideoParams == null) {
            return false
        }
        val video = mSwitchingVideoParams!!
        val count = mDataSource.getPlayableParamsCount(video)
        if (count > mSwitchPlayableParamsIndex + 1) {
            val playableParams = mDataSource.getPlayableParams(video.id, mSwitchPlayableParamsIndex + 1) ?: return false
            switchPlayableParams(video, playableParams, mSwitchPlayableParamsIndex + 1)
            return true
        }
        return false
    }

    /**
     * False before any switch, even when the data source has videos, whereas switchNextVideo would
     * then start at the first.
     */
    fun hasNextVideo(): Boolean {
        return if (mSwitchingVideoParams != null) {
            mDataSource.getNextVideoParamsById(mSwitchingVideoParams!!.id) != null
        } else false
    }

    /**
     * Example: count 3 at index 1 gives 3 > 2, true; at index 2 it gives false.
     */
    fun hasNextPlayableParams(): Boolean {
        return if (mSwitchingVideoParams != null) {
            val count = mDataSource.getPlayableParamsCount(mSwitchingVideoParams!!)
            count > mSwitchPlayableParamsIndex + 1
        } else false
    }

    /**
     * Refers to the current slot, which trails the switch target until PREPARE, and is looked up
     * again by id and index.
     */
    fun getCurrentPlayableParams(): P? {
        return if (mCurrentVideoParams != null) {
            mDataSource.getPlayableParams(mCurrentVideoParams!!.id, mCurrentPlayableParamsIndex)
        } else null
    }

    fun getCurrentVideoParams(): V? {
        return if (mCurrentVideoParams != null) {
            mDataSource.getVideoParams(mCurrentVideoParams!!.id)
        } else null
    }

    internal fun getCurrentSwitchCount(): Int {
        return mSwitchCount
    }

    /**
     * Refers to the latest switch request, which may not be prepared yet.
     */
    fun getSwitchPlayableParams(): P? {
        return if (mSwitchingVideoParams != null) {
            mDataSource.getPlayableParams(mSwitchingVideoParams!!.id, mSwitchPlayableParamsIndex)
        } else null
    }

    fun getSwitchVideoParams(): V? {
        return if (mSwitchingVideoParams != null) {
            mDataSource.getVideoParams(mSwitchingVideoParams!!.id)
        } else null
    }

    /**
     * PLAYING and all other states not listed are ignored.
     */
    override fun onStateChanged(state: QPlayerState) {
        when (state) {
            QPlayerState.PLAYING -> {
            }
            QPlayerState.PREPARE -> {
                // Promotes the switch target to current; the start events compare it with
                // previous, so a new playable params of the same video sends only a playable
                // start.
                mCurrentPlayableParamsIndex = mSwitchPlayableParamsIndex
                mCurrentVideoParams = mSwitchingVideoParams
                if (mPreviousVideoParams != mCurrentVideoParams) {
                    mCommonVideoPlayEventDispatcher.dispatchVideoParamsStart(mCurrentVideoParams!!)
                }
                mCommonVideoPlayEventDispatcher.dispatchPlayableParamsStart(
                    mDataSource.getPlayableParams(
                        mCurrentVideoParams?.id ?: 0, mCurrentPlayableParamsIndex
                    )!!, mCurrentVideoParams!!
                )
            }
            // The checks are about the playable params that completed, and are taken before any
            // listener can switch. Video completion fires only when no further playable params of
            // that video remain, and all-completed only with it, when no next video exists.
            QPlayerState.COMPLETED -> {
                val videoParams = mCurrentVideoParams!!
                // Example: with 2 playable params and index 1, 2 <= 2 marks the video completed;
                // at index 0 it does not.
                val videoCompleted = mDataSource.getPlayableParamsCount(videoParams) <= mCurrentPlayableParamsIndex + 1
                val allCompleted = videoCompleted && mDataSource.getNextVideoParamsById(videoParams.id) == null
                mCommonVideoPlayEventDispatcher.dispatchPlayableParamsCompleted(
                    mDataSource.getPlayableParams(
                        videoParams.id, mCurrentPlayableParamsIndex
                    )!!, videoParams
                )
                if (videoCompleted) {
                    mCommonVideoPlayEventDispatcher.dispatchVideoParamsCompleted(videoParams)
                }
                if (allCompleted) {
                    mCommonVideoPlayEventDispatcher.dispatchAllVideoParamsCompleted()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Called by the data source through the listener set in init.
     */
    override fun onUpdate() {
        mCommonVideoPlayEventDispatcher.dispatchVideoParamsSetChanged()
    }

    override fun addVideoPlayEventListener(
        listener: ICommonPlayerVideoSwitcher.ICommonVideoPlayEventListener<P, V>
    ) {
        this.mCommonVideoPlayEventListeners.add(listener)
    }

    override fun removeVideoPlayEventListener(
        listener: ICommonPlayerVideoSwitcher.ICommonVideoPlayEventListener<P, V>
    ) {
        this.mCommonVideoPlayEventListeners.remove(listener)
    }
}
