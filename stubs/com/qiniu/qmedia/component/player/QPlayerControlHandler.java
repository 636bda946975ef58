/*
 * Stand-in for the player SDK of the engine maker (not served by any registry). It decodes nothing:
 * it keeps what it is told and reports states as a player would. Only the members the library,
 * its tests and its example call.
 */
package com.qiniu.qmedia.component.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a media model as a clock: PREPARE and PLAYING at once, on the main looper, then COMPLETED
 * when the rest of the model's duration has passed at the set speed; STOPPED on stop().
 */
public class QPlayerControlHandler {
    private static final String TAG = "QPlayerControlHandler";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<QIPlayerStateChangeListener> mStateChangeListeners = new ArrayList<>();
    private final Runnable mCompleteRunnable = () -> changeState(QPlayerState.COMPLETED);
    private QPlayerSetting.DecodeType mDecodeType = QPlayerSetting.DecodeType.AUTO;
    private QPlayerSetting.SeekMode mSeekMode = QPlayerSetting.SeekMode.NORMAL;
    private QPlayerSetting.StartAction mStartAction = QPlayerSetting.StartAction.PLAYING;
    private float mSpeed = 1f;
    private boolean mSEIEnable;
    private QMediaModel mMediaModel;
    private long mStartPosition;
    private QPlayerState mCurrentPlayerState = QPlayerState.NONE;

    /**
     * A real engine loads its codecs here; this one has nothing to load.
     */
    public void init(Context context) {
    }

    public void setDecodeType(QPlayerSetting.DecodeType decodeType) {
        mDecodeType = decodeType;
    }

    public QPlayerSetting.DecodeType getDecodeType() {
        return mDecodeType;
    }

    public void setSeekMode(QPlayerSetting.SeekMode seekMode) {
        mSeekMode = seekMode;
    }

    public QPlayerSetting.SeekMode getSeekMode() {
        return mSeekMode;
    }

    public void setStartAction(QPlayerSetting.StartAction startAction) {
        mStartAction = startAction;
    }

    public QPlayerSetting.StartAction getStartAction() {
        return mStartAction;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSEIEnable(boolean enable) {
        mSEIEnable = enable;
    }

    public boolean getSEIEnable() {
        return mSEIEnable;
    }

    public void addPlayerStateChangeListener(QIPlayerStateChangeListener listener) {
        mStateChangeListeners.add(listener);
    }

    public QMediaModel getMediaModel() {
        return mMediaModel;
    }

    public long getStartPosition() {
        return mStartPosition;
    }

    public QPlayerState getCurrentPlayerState() {
        return mCurrentPlayerState;
    }

    public void playMediaModel(QMediaModel mediaModel, long startPosition) {
        mHandler.removeCallbacksAndMessages(null);
        mMediaModel = mediaModel;
        mStartPosition = startPosition;
        mHandler.post(() -> {
            changeState(QPlayerState.PREPARE);
            changeState(QPlayerState.PLAYING);
            long rest = Math.max(0, mediaModel.getDurationMs() - startPosition);
            mHandler.postDelayed(mCompleteRunnable, (long) (rest / mSpeed));
        });
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
        changeState(QPlayerState.STOPPED);
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mCurrentPlayerState = QPlayerState.RELEASED;
        mStateChangeListeners.clear();
    }

    private void changeState(QPlayerState state) {
        mCurrentPlayerState = state;
        Log.i(TAG, "state " + state + (mMediaModel == null ? "" : " " + mMediaModel.getUrl()));
        for (QIPlayerStateChangeListener listener : new ArrayList<>(mStateChangeListeners)) {
            listener.onStateChanged(state);
        }
    }
}
