/*
 * Stand-in for the player SDK of the engine maker (not served by any registry). It decodes nothing:
 * it keeps what it is told and reports states as a player would. Only the members the library,
 * its tests and its example call.
 */
package com.qiniu.qmedia.component.player;

/**
 * The settings a player context is given.
 */
public final class QPlayerSetting {
    private QPlayerSetting() {
    }

    public enum LogLevel { DEBUG, INFO, WARNING, ERROR }

    public enum DecodeType { AUTO, HARDWARE, SOFTWARE }

    public enum SeekMode { NORMAL, ACCURATE }

    public enum StartAction { PLAYING, PAUSE }

    public enum RenderRatio { AUTO, STRETCH, FULL_SCREEN, RATIO_16_9, RATIO_4_3 }

    public enum BlindType { NONE, RED, GREEN, BLUE }
}
