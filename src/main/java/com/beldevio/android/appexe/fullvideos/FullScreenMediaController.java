/*
 * A MediaController that, once anchored, adds a small icon button at its right edge and reports
 * each tap to a listener as a full-screen toggle. The flag comes from the current orientation, so
 * the Context given to the constructor must be an Activity. The button and its icon exist only
 * after setAnchorView runs.
 */
package com.beldevio.android.appexe.fullvideos;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

public class FullScreenMediaController extends MediaController {
    private ImageView fullScreenButton;
    private Context context;
    private OnFullScreenListener listener;
    private Integer iconResId;

    public interface OnFullScreenListener {
        void onToggle(boolean fullScreen);
    }

    public FullScreenMediaController(Context context, OnFullScreenListener listener, Integer iconResId) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.iconResId = iconResId;
    }

    private int getOrientation() {
        int orientation = ((Activity) context).getResources().getConfiguration().orientation;
        System.out.println("FullScreenMediaController.getOrientation orientation "+orientation);
        return orientation;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        this.setBackgroundColor(Color.parseColor("#FFFFFF"));
        fullScreenButton = new ImageView(context);
        // Size and margins are raw pixels, so the button's size on screen varies with screen
        // density.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, 50);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        params.rightMargin = 30;
        params.bottomMargin = 30;
        addView(fullScreenButton, params);

        ((Activity) this.getContext()).getIntent().getStringExtra("fullScreenInd");
        // iconResId is unboxed here, so it must not be null.
        fullScreenButton.setImageResource(iconResId);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Portrait reports false and any other orientation reports true; the listener
                // decides what that means.
                if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    listener.onToggle(false);
                } else {
                    listener.onToggle(true);
                }
            }
        });
    }
}
