/*
 * Keeps videos in order, plus a map from each video id to that video's list of playable items, and
 * answers lookups by id and index. The builder passes its own collections to the constructor, so
 * later changes here act on those same objects. updateDataSource runs the updater over every item
 * and video. It then removes each video, with its map entry, whose list the filter rejects, and
 * finally notifies the update listener.
 */
package com.qiniu.qplayer2ext.commonplayer.data

import java.util.ArrayList
import java.util.HashMap

/**
 * 基于 视频{剧集} 的数据容器
 */
class CommonPlayerDataSource<T3: CommonPlayableParams, T4: CommonVideoParams>(
    private val mPlayableParamHashMap: HashMap<Long, List<T3>>,
    private val mVideoParamsList: ArrayList<T4>,
) {
    /**
     * Called once at the end of every updateDataSource, even when nothing was removed.
     */
    internal var dataSourceUpdateListener: DataSourceUpdateListener? = null

    fun updateDataSource(updater: CommonPlayableParamsUpdater<T3, T4>) {
        var isChanged = false
        mPlayableParamHashMap.values.forEach {
            it.forEach {
                updater.update(it)
            }
        }

        mVideoParamsList.forEach {
            updater.update(it)
        }

        // iterate over a snapshot of the keys, entries may be removed below
        mPlayableParamHashMap.keys.toList().forEach {
            // Only keys that also have a matching video are filtered; a map entry with no video in
            // the list stays.
            val videoParams = mVideoParamsList.find { videoParams ->
                videoParams.id == it
            }
            videoParams?.let {
                mPlayableParamHashMap.get(it.id)?.also { hashPlayableParams ->
                    if (updater.filter(it, hashPlayableParams)) {
                        mVideoParamsList.remove(it)
                        mPlayableParamHashMap.remove(it.id)
                    }
                }
            }
        }
        dataSourceUpdateListener?.onUpdate()
    }

    fun getPlayableParams(videoId: Long, index: Int): T3? {
        return mPlayableParamHashMap.get(videoId)?.getOrNull(index)
    }

    /**
     * With duplicate ids the last matching video wins; null when none matches.
     */
    fun getVideoParams(id: Long): T4? {
        mVideoParamsList.let {
            return it.findLast {
                it.id == id
            }
        }
    }
    fun getFirstVideoParams(): T4? {
        return mVideoParamsList.getOrNull(0)
    }

    /**
     * Returns the backing list typed read-only, so removals made in updateDataSource show through
     * it.
     */
    val videoParamsList: List<T4>
        get() {
            return mVideoParamsList
        }

    /**
     * Returns the video after the first one with this id: ids [5, 7, 9] and id 7 give the video
     * with id 9. The last id or an unknown id gives null.
     */
    fun getNextVideoParamsById(id: Long): T4? {
        mVideoParamsList.forEachIndexed { index, t -> 
            if (t.id == id) {
                return mVideoParamsList.getOrNull(index + 1)
            }
        }
        return null
    }
    fun getPlayableParamsCount(videoId: Long): Int {
        return mPlayableParamHashMap.get(videoId)?.size ?: 0
    }
    fun getPlayableParamsCount(videoParams: T4): Int{
        return getPlayableParamsCount(videoParams.id)
    }

    interface DataSourceUpdateListener {
        fun onUpdate()
    }

    interface CommonPlayableParamsUpdater <T3: CommonPlayableParams, T4: CommonVideoParams>  {
        /**
         * 返回 "true"，该组 QUserUrl 将被删除
         * 返回 "false", 该组 QUserUrl 将保留
         */
        fun filter(videoParams: T4, playableParamsList: List<T3>): Boolean

        fun update(videoParams: T4)
        fun update(playableParams: T3)
    }

    class DataSourceBuilder<T3: CommonPlayableParams, T4: CommonVideoParams> {

        companion object {
            const val TAG = "DataBuilder"
        }

        private val mPlayableParamHashMap = HashMap<Long, List<T3>>()
        private var mVideoParamsList = ArrayList<T4>()

        /**
         * Adding an id twice keeps both videos in the list, but the map keeps only the second
         * playable list.
         */
        fun addVideo(videoParams: T4, playableParamsList: List<T3>): DataSourceBuilder<T3, T4> {
            mVideoParamsList.add(videoParams)
            mPlayableParamHashMap.put(videoParams.id, playableParamsList)
            return this
        }

        fun build(): CommonPlayerDataSource<T3, T4> {
            return CommonPlayerDataSource<T3, T4>(mPlayableParamHashMap, mVideoParamsList)
        }
    }


}
