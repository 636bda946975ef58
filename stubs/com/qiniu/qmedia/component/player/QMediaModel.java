/*
 * Stand-in for the player SDK of the engine maker (not served by any registry). It decodes nothing:
 * it keeps what it is told and reports states as a player would. Only the members the library,
 * its tests and its example call.
 */
package com.qiniu.qmedia.component.player;

/**
 * What to play: its address and how long it plays, in milliseconds.
 */
public class QMediaModel {
    private final String mUrl;
    private final long mDurationMs;

    public QMediaModel(String url, long durationMs) {
        mUrl = url;
        mDurationMs = durationMs;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getDurationMs() {
        return mDurationMs;
    }
}
