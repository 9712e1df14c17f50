// Zoomable, pannable ImageView used by the crop screen (pinch to zoom, drag to pan).
package com.torvevan.app.uicontrols;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user zooms by pinching and pans by dragging. At zoom 1 the image fits inside
 * the view (centre-inside); zoom k makes it k times larger around the centre of what is shown.
 * Panning stops at the image's edges. The visible part is reported by getZoomedRect as fractions
 * of the image's width and height; before layout it is the whole image scaled by the zoom around
 * the centre. A new image resets the zoom, the minimum zoom and the pan.
 */
public class TouchImageView extends ImageView {

    /** Told whenever the zoom or the pan changes. */
    public interface OnTouchImageViewListener {
        void onMove();
    }

    /** Pinching in stops at this many times the minimum zoom. */
    private static final float MAX_ZOOM_OVER_MIN = 4f;

    private Matrix mMatrix;
    private ScaleGestureDetector mScaleDetector;
    private OnTouchImageViewListener mListener;

    private float mZoom = 1f;
    private float mMinZoom = 1f;
    /** Centre of the visible part, as fractions of the image's width and height. */
    private float mFocusX = 0.5f;
    private float mFocusY = 0.5f;
    /** Size of the visible part as fractions of the image, refreshed by clampFocus. */
    private float mVisibleWidth = 1f;
    private float mVisibleHeight = 1f;

    private float mLastX;
    private float mLastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.MATRIX);
        updateMatrix();
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        mListener = listener;
    }

    /** Sets the zoom (1 = fitted), kept between the minimum zoom and four times it. */
    public void setZoom(float zoom) {
        mZoom = clampZoom(zoom);
        changed();
    }

    public float getZoom() {
        return mZoom;
    }

    /** Sets the lowest zoom the user can reach, raising the current zoom to it if needed. */
    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
        float zoom = clampZoom(mZoom);
        if (zoom != mZoom) {
            mZoom = zoom;
            changed();
        }
    }

    /** The visible part of the image, as fractions 0..1 of its width and height. */
    public RectF getZoomedRect() {
        clampFocus();
        return new RectF(mFocusX - mVisibleWidth / 2, mFocusY - mVisibleHeight / 2,
                mFocusX + mVisibleWidth / 2, mFocusY + mVisibleHeight / 2);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        imageChanged();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        imageChanged();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        imageChanged();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        changed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Restart the drag from whichever finger stays down, so lifting one does not jump.
                int keep = event.getActionIndex() == 0 && event.getPointerCount() > 1 ? 1 : 0;
                mLastX = event.getX(keep);
                mLastY = event.getY(keep);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    panBy(event.getX() - mLastX, event.getY() - mLastY);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    /** Moves the image by the given pixels on screen. */
    private void panBy(float dx, float dy) {
        float scale = imageScale();
        if (scale <= 0 || (dx == 0 && dy == 0)) return;
        Drawable d = getDrawable();
        mFocusX -= dx / (d.getIntrinsicWidth() * scale);
        mFocusY -= dy / (d.getIntrinsicHeight() * scale);
        changed();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float oldScale = imageScale();
            float zoom = clampZoom(mZoom * detector.getScaleFactor());
            if (zoom == mZoom) return true;
            mZoom = zoom;
            float newScale = imageScale();
            if (oldScale > 0 && newScale > 0) {
                // Keeps the image point under the fingers in place.
                Drawable d = getDrawable();
                float offX = detector.getFocusX() - getPaddingLeft() - contentWidth() / 2f;
                float offY = detector.getFocusY() - getPaddingTop() - contentHeight() / 2f;
                float imageX = mFocusX + offX / (d.getIntrinsicWidth() * oldScale);
                float imageY = mFocusY + offY / (d.getIntrinsicHeight() * oldScale);
                mFocusX = imageX - offX / (d.getIntrinsicWidth() * newScale);
                mFocusY = imageY - offY / (d.getIntrinsicHeight() * newScale);
            }
            changed();
            return true;
        }
    }

    private void imageChanged() {
        if (mMatrix == null) return; // called from the ImageView constructor
        mZoom = 1f;
        mMinZoom = 1f;
        mFocusX = 0.5f;
        mFocusY = 0.5f;
        changed();
    }

    private void changed() {
        updateMatrix();
        if (mListener != null) mListener.onMove();
    }

    private float clampZoom(float zoom) {
        return Math.max(mMinZoom, Math.min(zoom, mMinZoom * MAX_ZOOM_OVER_MIN));
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Screen pixels per image pixel at the current zoom, or 0 before layout or without image. */
    private float imageScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || contentWidth() <= 0 || contentHeight() <= 0) {
            return 0;
        }
        float fit = Math.min((float) contentWidth() / d.getIntrinsicWidth(),
                (float) contentHeight() / d.getIntrinsicHeight());
        return fit * mZoom;
    }

    /** Works out the visible size and keeps the visible part inside the image. */
    private void clampFocus() {
        float scale = imageScale();
        if (scale > 0) {
            Drawable d = getDrawable();
            mVisibleWidth = Math.min(1f, contentWidth() / (d.getIntrinsicWidth() * scale));
            mVisibleHeight = Math.min(1f, contentHeight() / (d.getIntrinsicHeight() * scale));
        } else {
            mVisibleWidth = Math.min(1f, 1f / mZoom);
            mVisibleHeight = mVisibleWidth;
        }
        mFocusX = clamp(mFocusX, mVisibleWidth / 2, 1 - mVisibleWidth / 2);
        mFocusY = clamp(mFocusY, mVisibleHeight / 2, 1 - mVisibleHeight / 2);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    private void updateMatrix() {
        clampFocus();
        mMatrix.reset();
        float scale = imageScale();
        if (scale > 0) {
            Drawable d = getDrawable();
            mMatrix.postScale(scale, scale);
            mMatrix.postTranslate(contentWidth() / 2f - mFocusX * d.getIntrinsicWidth() * scale,
                    contentHeight() / 2f - mFocusY * d.getIntrinsicHeight() * scale);
        }
        setImageMatrix(mMatrix);
    }
}
