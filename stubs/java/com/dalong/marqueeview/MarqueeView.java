/*
 * Small working replacement for the marquee view com.dalong.marqueeview.MarqueeView, which no
 * registry serves: it scrolls its text from right to left and reports each time the text has
 * scrolled across once. See README, "Stand-ins".
 */
package com.dalong.marqueeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class MarqueeView extends TextView {
    private static final int FRAME_MS = 30;
    private static final float STEP_PX = 4f;

    private float mOffset;
    private boolean isScrolling = false;
    private OnMargueeListener mListener;

    public interface OnMargueeListener {
        void onRollOver();
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    }

    private final Runnable mScroll = new Runnable() {
        @Override
        public void run() {
            mOffset -= STEP_PX;
            if (mOffset < -getPaint().measureText(getText().toString())) {
                mOffset = getWidth();
                if (mListener != null) {
                    mListener.onRollOver();
                }
            }
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    /** Starts the text from the right edge. */
    public void startScroll() {
        removeCallbacks(mScroll);
        mOffset = getWidth();
        isScrolling = true;
        postDelayed(mScroll, FRAME_MS);
    }

    public void setOnMargueeListener(OnMargueeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mScroll);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isScrolling) {
            return;
        }
        getPaint().setColor(getCurrentTextColor());
        float baseline = (getHeight() - getPaint().descent() - getPaint().ascent()) / 2;
        canvas.drawText(getText().toString(), mOffset, baseline, getPaint());
    }
}
