package com.qiniu.qplayer2ext.commonplayer

/**
 * 播放器逻辑提供者的标记类型，由接入方实现
 */
interface ILogicProvider
