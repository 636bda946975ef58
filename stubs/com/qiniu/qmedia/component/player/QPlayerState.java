/*
 * Stand-in for the player SDK of the engine maker (not served by any registry). It decodes nothing:
 * it keeps what it is told and reports states as a player would. Only the members the library,
 * its tests and its example call.
 */
package com.qiniu.qmedia.component.player;

public enum QPlayerState {
    NONE,
    PREPARE,
    PLAYING,
    COMPLETED,
    STOPPED,
    RELEASED
}
