/*
 * Stand-in for the player SDK of the engine maker (not served by any registry). It decodes nothing:
 * it keeps what it is told and reports states as a player would. Only the members the library,
 * its tests and its example call.
 */
package com.qiniu.qmedia.component.player;

public class QPlayerContext {
    private final QPlayerControlHandler mPlayerControlHandler = new QPlayerControlHandler();
    private final QPlayerRenderHandler mPlayerRenderHandler = new QPlayerRenderHandler();

    /**
     * A real engine logs at logLevel and caches under storagePath; this one has nothing to log or keep.
     */
    public QPlayerContext(QPlayerSetting.LogLevel logLevel, String storagePath, String authorId) {
    }

    public QPlayerControlHandler getPlayerControlHandler() {
        return mPlayerControlHandler;
    }

    public QPlayerRenderHandler getPlayerRenderHandler() {
        return mPlayerRenderHandler;
    }
}
