/*
 * A composite view that shows either a remote picture or the first letter of a name, framed by a
 * border image. Each construction inflates the control layout, looks up its three child views and
 * configures the shared Universal Image Loader singleton. setImage then picks which child is
 * visible.
 */
package com.torvevan.app.uicontrols;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torvevan.app.R;

@SuppressLint("InflateParams")
public class ProfileImage extends RelativeLayout {

    private Context mContext;
    private TextView profileDigit;
    private ImageView profileImage;
    private ImageView profileImageBorder;
    /**
     * This is a process-wide singleton, so configuration and cache clearing done here affect every
     * other user of the loader.
     */
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    public ProfileImage(Context context) {
        super(context);
        initializeView(context);
    }

    public ProfileImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    public ProfileImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView(context);
    }

    public ImageView getProfileImage() {
        return profileImage;
    }

    private void initializeView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent and then added, so the layout root's own layout
        // parameters are not applied.
        View mainView = inflater.inflate(R.layout.profile_image_control, null, false);
        addView(mainView);

        profileDigit = (TextView) mainView.findViewById(R.id.profile_digit);
        profileImage = (ImageView) mainView.findViewById(R.id.profile_image);
        profileImageBorder = (ImageView) mainView.findViewById(R.id.profile_image_border);

        initImageLoader();
    }

    public void setImage(String url, String firstName) {

        profileDigit.setVisibility(View.GONE);
        // Clearing first stops a reused control from showing the previous picture while the new
        // one loads. If both url and name are empty, the control stays blank and the image view's
        // visibility is left unchanged.
        profileImage.setImageDrawable(null);

        if (url != null && !url.isEmpty()) {

            profileImage.setVisibility(View.VISIBLE);
            profileDigit.setVisibility(View.GONE);
            mImageLoader.displayImage(url, profileImage);
            profileImage.refreshDrawableState();
            profileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        } else if (firstName != null && firstName.length() >= 1) {
            profileImage.setVisibility(View.GONE);
            profileDigit.setVisibility(View.VISIBLE);
            // Only the first character is shown; for example, "Olga" becomes "O".
            profileDigit.setText(firstName.substring(0, 1));
        }
    }

    private void initImageLoader() {

        // Memory caching becomes the default for every displayImage call made without its own
        // options.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext).defaultDisplayImageOptions(options).build();
        mImageLoader.init(config);
    }

    public void setDigitSize(int size) {

        profileDigit.setTextSize(size);
    }

    public void setBorder(int resId) {

        profileImageBorder.setImageResource(resId);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void clearCache() {

        mImageLoader.getDiskCache().clear();
        mImageLoader.getMemoryCache().clear();
    }
}
