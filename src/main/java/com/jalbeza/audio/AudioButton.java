/*
 * Draws a round media button whose face depends on two flags set from outside. showPause chooses
 * bars over a triangle. spinning leaves a gap in the ring while a RotateAnimation turns the whole
 * view. showPlay goes through stopSpin, so switching back to play also ends any preparing spin and
 * redraws. The view whose id is audioStop always draws a square, whatever the flags say.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * A round button drawing a play triangle, pause bars, or for the stop button a square, and a
 * turning arc while audio is being prepared.
 */
public class AudioButton extends View {
    /**
     * Fills the icon shapes: the square, the pause bars or the play triangle.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Strokes the outer ring, or the arc while spinning.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showPause;
    private boolean spinning;
    private final RotateAnimation rotation;

    public AudioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0, 161, 234));
        ringPaint.setColor(Color.rgb(0, 161, 234));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4f);
        // The pivot is half the view's width and height, so the ring turns about its own center.
        // Each turn takes 1000 ms and repeats at constant speed until clearAnimation in stopSpin.
        rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        // Lets the view take touches as clicks.
        setClickable(true);
    }

    public void showPlay() {
        showPause = false;
        // stopSpin also invalidates, so the triangle appears without a separate redraw call here.
        stopSpin();
    }

    public void showPause() {
        showPause = true;
        invalidate();
    }

    public boolean isShowingPause() {
        return showPause;
    }

    public void startSpin() {
        spinning = true;
        // The running animation redraws the view each frame, so the 300-degree arc shows without
        // an invalidate here.
        startAnimation(rotation);
    }

    public void stopSpin() {
        spinning = false;
        clearAnimation();
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Everything is laid out in the largest centered square: a 120×80 view gives side 80, left
        // 20 and top 0.
        float side = Math.min(w, h);
        float left = (w - side) / 2;
        float top = (h - side) / 2;
        // Insetting by 4 on each side keeps the 4-pixel stroke, which is centered on the path,
        // inside the square.
        RectF ring = new RectF(left + 4, top + 4, left + side - 4, top + side - 4);
        // While spinning, a 60-degree gap makes the rotation visible; otherwise the circle is
        // closed.
        canvas.drawArc(ring, 0, spinning ? 300 : 360, false, ringPaint);
        // The stop button is recognized only by its view id, so the flags never change its face.
        if (getId() == com.jalbeza.bible.R.id.audioStop) {
            canvas.drawRect(left + side * 0.35f, top + side * 0.35f, left + side * 0.65f, top + side * 0.65f, paint);
        } else if (showPause) {
            canvas.drawRect(left + side * 0.35f, top + side * 0.3f, left + side * 0.45f, top + side * 0.7f, paint);
            canvas.drawRect(left + side * 0.55f, top + side * 0.3f, left + side * 0.65f, top + side * 0.7f, paint);
        } else {
            // The left edge runs from 30% to 70% of the height at 40% of the width. The tip sits
            // at 72% across and mid-height.
            Path play = new Path();
            play.moveTo(left + side * 0.4f, top + side * 0.3f);
            play.lineTo(left + side * 0.4f, top + side * 0.7f);
            play.lineTo(left + side * 0.72f, top + side * 0.5f);
            play.close();
            canvas.drawPath(play, paint);
        }
    }
}
