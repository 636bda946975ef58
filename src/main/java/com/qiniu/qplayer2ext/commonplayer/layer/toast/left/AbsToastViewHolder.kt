/*
 * Base holder for rows in the left toast list; each subclass fills its row from a toast and also
 * receives the list adapter.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.toast.left

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.qiniu.qplayer2ext.commonplayer.layer.toast.PlayerToast

abstract class AbsToastViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    abstract fun bindPlayerToast(
        toast: PlayerToast,
        adapter: AbsToastListAdapter
    )
}
