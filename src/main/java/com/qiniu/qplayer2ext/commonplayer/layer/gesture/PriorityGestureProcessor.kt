package com.qiniu.qplayer2ext.commonplayer.layer.gesture

/**
 * Asks its callbacks in priority order (a larger value first; equal values in the order added)
 * until one of them handles the event.
 */
class PriorityGestureProcessor<T> {

    private val mCallbacks = mutableListOf<Pair<T, Int>>()

    fun addProcessCallback(callback: T, @GestureGroupPriority priority: Int) {
        val index = mCallbacks.indexOfFirst { it.second < priority }
        mCallbacks.add(if (index < 0) mCallbacks.size else index, callback to priority)
    }

    fun removeProcessCallback(callback: T) {
        mCallbacks.removeAll { it.first == callback }
    }

    /**
     * Asks over a copy, so a callback may add or remove callbacks while being asked.
     *
     * @return true if a callback handled it
     */
    fun process(block: (T) -> Boolean): Boolean {
        return mCallbacks.toList().any { block(it.first) }
    }
}
