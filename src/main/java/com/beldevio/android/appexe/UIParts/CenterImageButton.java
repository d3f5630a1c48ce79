package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * Toggle button that draws an extra drawable centred over its normal content, at its own size or
 * scaled down to fit the view.
 */
public class CenterImageButton extends ToggleButton {
    private Drawable image;

    public CenterImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null)
            return;

        // Copies the view's state so a state-list drawable shows pressed or checked.
        image.setState(getDrawableState());

        int dHeight = image.getIntrinsicHeight();
        int dWidth = image.getIntrinsicWidth();
        float ratioWidth = 1f;
        float ratioHeight = 1f;

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Scales only when the drawable is larger than the view, and the smaller ratio keeps its
        // aspect.
        if (dWidth > viewWidth || dHeight > viewHeight) {
            ratioWidth = (float) viewWidth / dWidth;
            ratioHeight = (float) viewHeight / dHeight;
        }

        float ratio = Math.min(ratioWidth, ratioHeight);

        // For example, a 40 px wide drawable in a 100 px view gives x = 30 and bounds 30..70. A
        // 200x100 drawable in 100x100 gives a ratio of 0.5, x = 0, and full width.
        int x = (int) (0.5f + (viewWidth - dWidth * ratio) * 0.5f);
        int y = (int) (0.5f + (viewHeight - dHeight * ratio) * 0.5f);
        image.setBounds(x, y, viewWidth - x, viewHeight - y);
        image.draw(canvas);

    }

    public void setImage(Drawable imageBtnDrawable) { image = imageBtnDrawable; }
}
