/*
 * Stand-in for the player SDK of the engine maker (not served by any registry). It decodes nothing:
 * it keeps what it is told and reports states as a player would. Only the members the library,
 * its tests and its example call.
 */
package com.qiniu.qmedia.component.player;

import android.view.Surface;

/**
 * Keeps the surface the render layer hands it and the picture settings.
 */
public class QPlayerRenderHandler {
    private Surface mSurface;
    private QPlayerSetting.RenderRatio mRenderRatio = QPlayerSetting.RenderRatio.AUTO;
    private QPlayerSetting.BlindType mBlindType = QPlayerSetting.BlindType.NONE;

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public void setRenderRatio(QPlayerSetting.RenderRatio renderRatio) {
        mRenderRatio = renderRatio;
    }

    public QPlayerSetting.RenderRatio getRenderRatio() {
        return mRenderRatio;
    }

    public void setBlindType(QPlayerSetting.BlindType blindType) {
        mBlindType = blindType;
    }

    public QPlayerSetting.BlindType getBlindType() {
        return mBlindType;
    }
}
