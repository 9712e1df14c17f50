/*
 * Draws a translucent white overlay with a white ring. Once animated, it clears a circular hole at
 * the center that widens each frame until it reaches half the view's width. onMeasure builds the
 * overlay bitmap and its canvas. onDraw cuts the hole into that bitmap, paints the bitmap and the
 * ring, and calls invalidate to request the next frame.
 */
package com.torvevan.app.uicontrols;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class Circle extends View {

    private int mWidth, mRadius, mRadiusMax;
    private final int STEP = dipInPx(6); // change 6 to bigger to make the animation faster
    /**
     * Half the stroke width, so the ring's outer edge lands exactly on the hole's edge.
     */
    private final int DELTA = dipInPx(3);

    private Paint mTransparentPaint, mCirclePaint;
    private Bitmap mBitmap;
    private Canvas mCanvas;

    private final int INNER_CIRCLE_BORDER = dipInPx(6);
    private boolean isAnimated = false;

    public Circle(Context context) {
        super(context);
        setConstructorData();
    }

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setConstructorData();
    }

    public Circle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setConstructorData();
    }

    public void startAnimation() {
        isAnimated = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isAnimated) {
            // The CLEAR paint erases pixels in the persistent bitmap, so each frame's larger
            // circle extends the hole left by earlier frames.
            mCanvas.drawCircle(mRadiusMax, mRadiusMax, mRadius, mTransparentPaint);
        }
        canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.drawCircle(mRadiusMax, mRadiusMax, mRadius - DELTA, mCirclePaint);
        // Growth stops on the first frame where mRadius reaches or passes mRadiusMax. Example at
        // density 2 on a 300 px view: start at 90 with a step of 12, giving 102, 114, 126, 138 and
        // 150, and then the redraws stop.
        if (mRadius < mRadiusMax) {
            if (isAnimated) {
                mRadius += STEP;
            }
            invalidate();
        }
    }

    private int dipInPx(int dip) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get View Width
        int w = getMeasuredWidth();

        // The bitmap is rebuilt only when the width changes. It is a width-by-width square, so the
        // center uses mRadiusMax for both coordinates.
        if (w != mWidth) {
            mWidth = w;
            mRadiusMax = mWidth / 2;
            mBitmap = Bitmap.createBitmap(mWidth, mWidth, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            mBitmap.eraseColor(Color.TRANSPARENT);
            mCanvas.drawColor(Color.parseColor("#d9ffffff"));
        }
    }

    private void setConstructorData() {
        mRadius = dipInPx(45);
        mTransparentPaint = new Paint();
        mTransparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mTransparentPaint.setColor(Color.TRANSPARENT);
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(INNER_CIRCLE_BORDER);
    }
}
