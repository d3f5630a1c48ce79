/*
 * Video view that tells an optional listener when playback is started or paused through its own
 * start and pause methods.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * File: CustomVideoView.java
 * 
 * Custom VideoView class to get start and pause callbacks.
 */
public class CustomVideoView extends VideoView {
	private PlayPauseListener playPauseListener;
	
	public CustomVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
	
	/* (non-Javadoc)
	 * @see android.widget.VideoView#pause()
	 */
	@Override
	public void pause() {
		super.pause();
		// The listener runs only after the view has already paused; with no listener set this acts
		// as a plain VideoView.
		if (playPauseListener != null) {
			playPauseListener.onPause();
		}
	}
	
	public void setPlayPauseListener(PlayPauseListener l) {
		playPauseListener = l;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.VideoView#start()
	 */
	@Override
	public void start() {
		super.start();
		// Start follows the same order, notifying the listener after playback has been requested.
		if (playPauseListener != null) {
			playPauseListener.onPlay();
		}
	}
	
	public static interface PlayPauseListener {
		void onPlay();
		void onPause();
	}
}
