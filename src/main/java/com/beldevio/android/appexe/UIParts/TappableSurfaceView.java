package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * Treats every ACTION_UP as a tap. There is no check on movement or duration, because
 * onSingleTapUp is called directly.
 */
public class TappableSurfaceView extends SurfaceView {

	public interface TapListener {
		public void onTap(MotionEvent event);
	}
	
	private ArrayList<TapListener> tapListeners = new ArrayList<TappableSurfaceView.TapListener>();

	
	public TappableSurfaceView(Context context) {
		super(context);
	}
	
	/**
	 * Add a listener to be called when the user taps the surface view
	 * 
	 * @param listener the code to be called. 
	 */
	public void addTapListener(TapListener listener) {
		tapListeners.add(listener);
	}
	
	/**
	 * Remove a listener that used to be called when the user taps the surface view
	 * 
	 * @param listener the code to remove. 
	 */
	public void removeTapListener(TapListener listener) {
		tapListeners.remove(listener);
	}
	

	private GestureDetector.SimpleOnGestureListener tapDetector = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			// Listeners run in the order they were added. Adding or removing a listener inside
			// onTap throws ConcurrentModificationException.
			for (TapListener listener : tapListeners) {
				listener.onTap(event);
			}
			
			return true;
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Does the user appear to be tapping?
		if (event.getAction() == MotionEvent.ACTION_UP) {
			tapDetector.onSingleTapUp(event);
		}
		// Returns true so the view keeps receiving the events that lead up to ACTION_UP.
		return true;
	}

}
