package com.qiniu.qplayer2ext.commonplayer.layer.function

/**
 * 播放器内部的功能容器
 */
interface IPlayerFunctionContainer
