/*
 * Base video descriptor; its id is the key of the playable-item lists in CommonPlayerDataSource.
 */
package com.qiniu.qplayer2ext.commonplayer.data

open class CommonVideoParams(val id: Long)
