/*
 * Draws progress on top of the image in the coordinate space of its DownloadButton, reading the
 * button's rect and pix. The canvas is scaled by this view's width over pix, so the arc and the
 * text fit whatever size the view is laid out at. Nothing is drawn until the button has a rect.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * The progress layer of a DownloadButton: an arc over the button's circle that grows with the
 * percent downloaded, and the percent as text.
 */
public class CusImage extends ImageView {
    /** DownloadButton sizes its bitmaps as sqrt(screen width × height × SCALE_FACTOR) */
    public static final float SCALE_FACTOR = 1f / 144;
    private final DownloadButton button;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public CusImage(Context context, DownloadButton button) {
        super(context);
        this.button = button;
        arcPaint.setColor(Color.rgb(0, 161, 234));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6f);
        textPaint.setColor(Color.rgb(0, 161, 234));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Shows the percent, kept between 0 and 100.
     */
    public void setupprogress(int progress) {
        // Out-of-range values are clamped: 130 shows as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void reset() {
        progress = 0;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (button.rect == null) {
            return;
        }
        // A 60-pixel-wide view over a pix of 120 scales by 0.5; a zero width or pix falls back to
        // 1.
        float scale = getWidth() > 0 && button.pix > 0 ? (float) getWidth() / button.pix : 1f;
        canvas.save();
        canvas.scale(scale, scale);
        // The arc starts at the top (-90 degrees) and sweeps 3.6 degrees per percent, so 50% draws
        // half a circle clockwise.
        canvas.drawArc(button.rect, -90f, progress * 3.6f, false, arcPaint);
        textPaint.setTextSize(button.pix / 4f);
        // The text size is a quarter of pix, centered across, with its baseline at 60% of the
        // height.
        canvas.drawText(progress + "%", button.pix / 2f, button.pix * 0.6f, textPaint);
        canvas.restore();
    }
}
