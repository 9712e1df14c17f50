// Plain stand-in for Google Maps' MapFragment (the real map renderer cannot be had here): it
// shows a flat placeholder with the camera target and zoom written in the middle.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

public class MapFragment extends Fragment {

    private GoogleMap mMap;
    private TextView mLabel;

    /** The one map of this fragment, made on first use. */
    public GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap();
            mMap.setCameraListener(new GoogleMap.CameraListener() {
                @Override
                public void onCameraChanged(GoogleMap map) {
                    updateLabel();
                }
            });
        }
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(Color.rgb(0xDD, 0xE6, 0xD5));
        mLabel = new TextView(inflater.getContext());
        mLabel.setTextColor(Color.DKGRAY);
        mLabel.setGravity(Gravity.CENTER);
        frame.addView(mLabel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        updateLabel();
        return frame;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLabel = null;
    }

    private void updateLabel() {
        if (mLabel == null) return;
        GoogleMap map = getMap();
        mLabel.setText(String.format(Locale.US, "%.5f, %.5f @ %.1f",
                map.getCameraTarget().latitude, map.getCameraTarget().longitude,
                map.getCameraZoom()));
    }
}
