/*
 * Contract for a change animation: it supplies its duration and ValueAnimator, and receives that
 * animator's start, update and end callbacks.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.toast.left

import android.animation.Animator
import android.animation.ValueAnimator

interface IChangeAnimatorImpl {
    fun getDuration(): Long

    fun getValueAnimator(): ValueAnimator

    fun onAnimationUpdate(animation: ValueAnimator)

    fun onAnimationStart(animator: Animator)

    fun onAnimationEnd(animator: Animator)
}
