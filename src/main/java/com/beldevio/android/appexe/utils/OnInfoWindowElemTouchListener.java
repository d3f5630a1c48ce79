package com.beldevio.android.appexe.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

// base class for listening to click event on specific view of info window
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
    private final View view;
    private Marker selectedMarker;
    /**
     * The Handler binds to the constructing thread's Looper, so the listener must be built on a
     * Looper thread.
     */
    private final Handler handler = new Handler();

    private boolean pressed = false;

    public OnInfoWindowElemTouchListener(View view) {
        this.view = view;
    }

    public void setMarker(Marker marker) {
        this.selectedMarker = marker;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);

    @Override
    public boolean onTouch(View vv, MotionEvent event) {
        // Only handle touches that fall inside our view's bounds
        if (0f <= event.getX() && event.getX() <= view.getWidth() && 0f <= event.getY() && event.getY() <= view.getHeight()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    beginPress();
                    // We handled the event, but chain it along.
                    return false;
                case MotionEvent.ACTION_UP:
                    // The click fires 150 ms after ACTION_UP. It fires only if no cancel or
                    // out-of-bounds touch ended the press first.
                    handler.postDelayed(clickRunnable, 150);
                    // We handled the event, but chain it along.
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    break;
                // Moves inside the bounds keep the press alive.
                default:
                    return false;
            }
        }
        // If we get here, a cancel event happened, or the event is outside our bounds - abort!!!
        endPress();
        return false;
    }

    /**
     * Call when the button press starts. Called on ACTION_DOWN
     */
    private void beginPress() {
        if (!this.pressed) {
            this.pressed = true;
            handler.removeCallbacks(clickRunnable);
            if (this.selectedMarker != null) {
                this.selectedMarker.showInfoWindow();
            }
        }
    }

    /**
     * Cancels/ends the button press. Called on ACTION_CANCEL, on touches outside the view
     * and by the delayed click after ACTION_UP
     *
     * @return true if a press was in progress
     */
    private boolean endPress() {
        if (this.pressed) {
            this.pressed = false;
            handler.removeCallbacks(clickRunnable);
            if (this.selectedMarker != null) {
                this.selectedMarker.showInfoWindow();
            }
            return true;
        } else
            return false;
    }

    /**
     * endPress returns true only once per press, so one press yields at most one onClickConfirmed
     * call.
     */
    private final Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            if (endPress()) {
                // This is a confirmed click. Call onClick
                onClickConfirmed(view, selectedMarker);
            }
        }
    };

}
