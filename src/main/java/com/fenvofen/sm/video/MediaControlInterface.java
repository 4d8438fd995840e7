package com.fenvofen.sm.video;

import android.view.View;

/**
 * Contract between a playback screen and its on-screen controller. The controller drives playback
 * only through MediaPlayerControl.
 */
public interface MediaControlInterface {
    /**
     * Set the view that acts as the anchor for the control view. This can be a
     * VideoView instance, or a parent ViewGroup, depending on whether you want
     * the controller to act over the entire ViewGroup, or just the VideoView.
     *
     * @param view The view to which to anchor the controller when it is visible.
     */
    void setAnchorView(View view);

    /**
     * Set the callback to be invoked when the controller is hidden.
     *
     * @param l The callback that will be run.
     */
    void setOnHiddenListener(OnHiddenListener l);

    /**
     * Set the callback to be invoked when the controller is shown.
     *
     * @param l The callback that will be run.
     */
    void setOnShownListener(OnShownListener l);

    void setOnInitListener(OnInitListener l);

    void setFileName(String fileName);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaPlayerControl player);

    void show();

    /**
     * Show the controller on screen. It will go away automatically after 'timeout' milliseconds of inactivity.
     *
     * @param timeout The timeout in milliseconds. Use 0 to show the controller until hide() is called.
     */
    void show(int timeout);

    /**
     * Remove the controller from the screen.
     */
    void hide();

    boolean isShowing();

    long getPorgress();

    void doPauseResume();

    /**
     * Register to get notified when the the media controller is hidden.
     */
    public interface OnHiddenListener {
        void onHidden();
    }

    /**
     * Register to get notified when the the media controller is shown.
     */
    public interface OnShownListener {
        void onShown();
    }

    /**
     * Receives the controller's own view once that view has been built.
     */
    public interface OnInitListener {

        /**
         * @param controlView has been initialized.
         */
        void onInit(View controlView);
    }

    /**
     * Playback operations the controller calls. Positions, duration and the seekTo target are all
     * long, so values above Integer.MAX_VALUE pass through without truncation.
     */
    public interface MediaPlayerControl {
        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        int getBufferPercentage();

        long getCurrentPosition();

        long getDuration();

        boolean isPlaying();

        void pause();

        void seekTo(long pos);

        void start();
    }

}
