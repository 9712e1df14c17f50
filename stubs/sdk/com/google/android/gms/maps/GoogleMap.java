// Plain stand-in for Google Maps' GoogleMap (the real map renderer cannot be had here): it keeps
// the camera target and zoom so they can be read back, and draws nothing itself.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    /** Told when an animated camera move ends. */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** Told after every camera change; used by MapFragment to refresh its placeholder. */
    interface CameraListener {
        void onCameraChanged(GoogleMap map);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private CameraListener mListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /** Applies the change at once (no animation) and then reports it finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        apply(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public LatLng getCameraTarget() {
        return mTarget;
    }

    public float getCameraZoom() {
        return mZoom;
    }

    void setCameraListener(CameraListener listener) {
        mListener = listener;
    }

    private void apply(CameraUpdate update) {
        if (update.target != null) {
            mTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            mZoom = update.zoom;
        }
        if (mListener != null) {
            mListener.onCameraChanged(this);
        }
    }
}
