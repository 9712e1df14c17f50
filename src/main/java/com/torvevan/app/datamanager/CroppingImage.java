/*
 * Lets the user crop an image and returns the crop as PNG bytes. The source arrives through the
 * static tempData field, which onCreate decodes and then nulls. The TouchImageView reports pan and
 * zoom through onMove, which caches the visible rectangle as fractions of the image. Tapping the
 * action-bar item runs done, which turns those fractions into pixels, crops through
 * getCroppedBitmap, writes the PNG back into tempData and sets RESULT_OK before finish. A gallery
 * button, shown only when the launching intent has a "gallery" extra, opens the system picker
 * under ProfileSettingsActivity.REQUEST_FROM_GALLERY.
 */
package com.torvevan.app.datamanager;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.main.ProfileSettingsActivity;
import com.torvevan.app.uicontrols.TouchImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CroppingImage extends ActionBarActivity
        implements TouchImageView.OnTouchImageViewListener, View.OnClickListener {

    /**
     * Static, so it outlives each instance of this screen; it holds the uri of the image last
     * shown on the gallery button.
     */
    private static Uri mLastImgUri = null;

    /**
     * Hand-off buffer in both directions: read and cleared in onCreate, then refilled with the
     * cropped PNG in done.
     */
    public static byte[] tempData = null;

    /**
     * Edges of the zoomed rectangle, used in done as fractions of the bitmap's width and height.
     */
    private float mLeft;
    private float mRight;
    private float mTop;
    private float mBottom;

    private Intent mIntent;

    private TouchImageView mImgView;

    private ImageButton mPickFromGallery;

    private Bitmap mSourceBmp;

    private Uri mCurrentUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
        super.onCreate(savedInstanceState);
        setTitle("Profile Picture");
        setContentView(R.layout.activity_cropping_image);
        setProgressBarIndeterminateVisibility(false);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mIntent = getIntent();

        mImgView = (TouchImageView) findViewById(R.id.crop_img_from_source);
        mImgView.setOnTouchImageViewListener(this);

        mPickFromGallery = (ImageButton) findViewById(R.id.crop_pick_image_btn);
        mPickFromGallery.setOnClickListener(this);

        // Worked example: on a 1080 px wide screen the container becomes 864 px square, with 108
        // px margins at the sides and top and 50 px at the bottom.
        int w = getResources().getDisplayMetrics().widthPixels;
        int margin = (int) (w * 0.1);

        RelativeLayout imageContainer = (RelativeLayout) findViewById(R.id.crop_image_container);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams((int) (w * 0.8), (int) (w * 0.8));
        params.setMargins(margin, margin, margin, 50);
        imageContainer.setLayoutParams(params);

        RelativeLayout footer = (RelativeLayout) findViewById(R.id.crop_btn_container);

        // The "uri" extra is read only when "gallery" is present; otherwise mCurrentUri stays null
        // and the next check takes the media query path.
        if (mIntent.getStringExtra("gallery") != null) {
            mPickFromGallery.setVisibility(RelativeLayout.VISIBLE);
            mCurrentUri = Uri.parse(mIntent.getStringExtra("uri"));
            footer.setVisibility(RelativeLayout.VISIBLE);
        } else {
            mPickFromGallery.setVisibility(RelativeLayout.GONE);
            footer.setVisibility(RelativeLayout.GONE);
        }

        // Unless both a current and a previous uri exist, the button thumbnail comes from the
        // media store query. Otherwise the button shows the previous image, and the current uri is
        // then recorded as the last.
        if (mCurrentUri == null || mLastImgUri == null) getImageFromGallery();
        else
            try {
                Bitmap bmp =
                        MediaStore.Images.Media.getBitmap(getContentResolver(), mLastImgUri);
                mPickFromGallery.setImageBitmap(bmp);
                mLastImgUri = mCurrentUri;
            } catch (FileNotFoundException e) {
                // Either load failure falls back to the media query, so the button still gets a
                // thumbnail.
                getImageFromGallery();
                e.printStackTrace();
            } catch (IOException e) {
                getImageFromGallery();
                e.printStackTrace();
            }

        // The static field is cleared right after reading, so the bytes are handed over once and
        // not kept. A screen recreated after a configuration change, such as a rotation, takes the
        // bitmap its previous instance showed instead.
        byte[] byteArray = tempData;
        tempData = null;

        mSourceBmp = (Bitmap) getLastNonConfigurationInstance();
        if (mSourceBmp == null)
            mSourceBmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        mImgView.setImageBitmap(mSourceBmp);

        w = mSourceBmp.getWidth();
        int h = mSourceBmp.getHeight();

        // k is the longer side over the shorter side: a 1200x800 bitmap gives 1.5, and a square
        // one gives 1.
        float k = 0;

        if (w > h) k = (float) w / h;
        else k = (float) h / w;

        // The same value is set as the minimum, so the view starts at its lowest allowed zoom.
        mImgView.setZoom(k);
        mImgView.setMinZoom(k);
    }

    /**
     * Keeps the shown bitmap, a picture picked here included, for the recreated screen.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mSourceBmp;
    }

    /**
     * Listener callback from the TouchImageView; it stores the current zoomed rectangle so done
     * can read the latest edges.
     */
    @Override
    public void onMove() {

        RectF rect = mImgView.getZoomedRect();

        mLeft = rect.left;
        mRight = rect.right;
        mTop = rect.top;
        mBottom = rect.bottom;
    }

    /**
     * Copies the region that runs from (startX, startY) to the given bottom and right edges into a
     * new ARGB_8888 bitmap, scaled so neither side exceeds 600 px. Returns null for a null bitmap
     * and throws IllegalArgumentException when the output size exceeds the source bitmap.
     */
    private Bitmap getCroppedBitmap(
            Bitmap bitmap,
            int startX,
            int startY,
            int desiredHeight,
            int desiredWidth) {
        if (bitmap == null) return null;
        Bitmap output;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // incoming values are the bottom/right edges; turn them into sizes
        desiredHeight -= startY;
        desiredWidth -= startX;
        int finalWidth, finalHeight;
        // output is limited to 600 px on its longer side
        if (desiredWidth > 600 || desiredHeight > 600) {
            if (desiredHeight == desiredWidth) {
                finalHeight = 600;
                finalWidth = 600;
            } else if (desiredWidth > desiredHeight) {
                finalWidth = 600;
                // Integer arithmetic rounds down, so 600*700/900 gives 466.
                finalHeight = 600 * desiredHeight / desiredWidth;
            } else {
                finalHeight = 600;
                finalWidth = 600 * desiredWidth / desiredHeight;
            }
        } else {
            finalWidth = desiredWidth;
            finalHeight = desiredHeight;
        }
        if (width < finalWidth || height < finalHeight) {
            throw new IllegalArgumentException(
                    "Destination size larget than source size. Cant crop that way.");
        }

        output = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);

        Rect dest = new Rect(0, 0, finalWidth, finalHeight);
        // The source rect keeps the unscaled region; drawing it into dest scales it down to the
        // capped size.
        Rect src =
                new Rect(
                        startX,
                        startY,
                        startX + desiredWidth,
                        startY + desiredHeight);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, src, dest, new Paint());

        return output;
    }

    /**
     * The save item uses a custom action view, so its click is wired on that view rather than
     * handled in onMenuItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.advanced_search, menu);

        MenuItem item = menu.findItem(R.id.search_params_save);
        item.getActionView()
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // done runs before finish, so the result and tempData are already
                                // set when the screen closes.
                                done();
                                setProgressBarIndeterminateVisibility(false);
                                finish();
                            }
                        });
        return true;
    }

    @Override
    public void onBackPressed() {
        // Set after super so this slide-out replaces the default exit transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the screen with the same slide-out animation as back.
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Queries external images ordered by date taken, descending, and loads the file from the
     * cursor's first row, the newest, into the gallery button, recording its path in
     * mLastImgUri. Nothing changes if the cursor is empty or the file does not exist; a decode
     * exception shows a fallback icon instead.
     */
    private void getImageFromGallery() {

        String[] projection = new String[] {MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE};
        final Cursor cursor =
                getContentResolver()
                        .query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                null,
                                null,
                                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        // With descending order, moveToFirst lands on the row with the largest date taken.
        if (cursor.moveToFirst()) {
            String photoPath =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            File file = new File(photoPath);
            if (file.exists()) {
                try {
                    Bitmap myBmp = BitmapFactory.decodeFile(photoPath);
                    mLastImgUri = Uri.parse(photoPath);
                    mPickFromGallery.setImageBitmap(myBmp);
                } catch (Exception e) {
                    mPickFromGallery.setImageResource(R.drawable.ic_lock_profile);
                    e.printStackTrace();
                }
            }
        }
        cursor.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_pick_image_btn:
                Intent intent =
                        new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, ProfileSettingsActivity.REQUEST_FROM_GALLERY);

                break;
        }
    }

    /**
     * Turns the cached fractions into pixel edges, crops the source, and stores the PNG bytes in
     * tempData with RESULT_OK on the launching intent.
     */
    private void done() {

        setProgressBarIndeterminateVisibility(true);

        // Refreshes the edges, so a crop made without any touch still uses the view's current
        // rectangle.
        onMove();

        Bitmap bmp = Bitmap.createBitmap(mSourceBmp);
        bmp.setDensity(Bitmap.DENSITY_NONE);

        // Worked example: for a 1000x800 bitmap, left 0.25 and bottom 0.9 give a left of 250 and a
        // bottom of 720.
        int left = (int) (mSourceBmp.getWidth() * mLeft);
        int top = (int) (mSourceBmp.getHeight() * mTop);
        int right = (int) (mSourceBmp.getWidth() * mRight);
        int bottom = (int) (mSourceBmp.getHeight() * mBottom);

        // A zero edge is taken as the full size, so the crop reaches the bitmap's bottom or right
        // side.
        if (bottom == 0) bottom = mSourceBmp.getHeight();
        if (right == 0) right = mSourceBmp.getWidth();

        bmp = getCroppedBitmap(mSourceBmp, left, top, bottom, right);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect for this format.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        tempData = byteArray;
        setResult(RESULT_OK, mIntent);
        // After a crop, the launching uri becomes the last one; the next onCreate uses it to
        // decide what the button shows.
        mLastImgUri = mCurrentUri;
    }

    /**
     * Shows the picked image in the crop view with the same zoom rule as onCreate, records its uri
     * and refreshes the cached edges. Other request codes, cancelled picks and load errors leave
     * the view unchanged apart from a stack trace.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == ProfileSettingsActivity.REQUEST_FROM_GALLERY) {
                if (data != null) {
                    Uri uri = data.getData();
                    try {
                        Bitmap bmp =
                                MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        mImgView.setImageBitmap(bmp);
                        mSourceBmp = bmp;

                        int w = bmp.getWidth();
                        int h = bmp.getHeight();
                        float k;

                        if (w > h) k = (float) w / h;
                        else k = (float) h / w;

                        mImgView.setZoom(k);
                        mImgView.setMinZoom(k);
                        mLastImgUri = uri;
                        onMove();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reports the screen name to the application on every resume, not only when the screen is
     * first created.
     */
    @Override
    protected void onResume(){
        super.onResume();
        ((PNApplication) getApplication()).sendGA("Add photo screen");
    }
}
