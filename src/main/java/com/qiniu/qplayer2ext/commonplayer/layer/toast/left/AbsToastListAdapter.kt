package com.qiniu.qplayer2ext.commonplayer.layer.toast.left

import androidx.recyclerview.widget.RecyclerView

import com.qiniu.qplayer2ext.commonplayer.layer.toast.PlayerToast

/**
 * Binds the toasts of the given list, which its owner edits and notifies; subclasses create the
 * holders.
 */
abstract class AbsToastListAdapter(
    private val mToasts: List<PlayerToast>
) : RecyclerView.Adapter<AbsToastViewHolder>() {

    override fun getItemCount(): Int = mToasts.size

    override fun onBindViewHolder(holder: AbsToastViewHolder, position: Int) {
        holder.bindPlayerToast(mToasts[position], this)
    }
}
