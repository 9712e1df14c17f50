// Fast-scroll strip that sits beside a ListView: touching it at some height jumps the list to the
// matching row and shows that row's letter in a popup over the list.
package com.torvevan.quickscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A touch strip for a ListView. A touch at height y picks row y / height * count, scrolls the list
 * to it and shows the row's indicator in a popup centred over the list until the finger lifts.
 * It draws nothing itself. The type and style given to init are kept but only one kind exists.
 */
public class QuickScroll extends View {

    /** Light blue at half opacity, for popup borders. */
    public static final int BLUE_LIGHT_SEMITRANSPARENT = 0x8033B5E5;

    private static final float POPUP_TEXT_SIZE_SP = 32f;
    private static final float POPUP_CORNER_DP = 6f;
    private static final float POPUP_PADDING_DP = 12f;

    private ListView mList;
    private Scrollable mScrollable;
    private int mType;
    private int mStyle;

    private TextView mPopupText;
    private PopupWindow mPopup;

    public QuickScroll(Context context) {
        super(context);
    }

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Ties the strip to a list and to the adapter that supplies the indicators. */
    public void init(int type, ListView list, Scrollable scrollable, int style) {
        mType = type;
        mStyle = style;
        mList = list;
        mScrollable = scrollable;

        mPopupText = new TextView(getContext());
        mPopupText.setGravity(Gravity.CENTER);
        mPopupText.setTextSize(TypedValue.COMPLEX_UNIT_SP, POPUP_TEXT_SIZE_SP);
        int padding = dp(POPUP_PADDING_DP);
        mPopupText.setPadding(padding, padding, padding, padding);
        mPopup = new PopupWindow(mPopupText, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setTouchable(false);
        setPopupColor(Color.DKGRAY, BLUE_LIGHT_SEMITRANSPARENT, 1, Color.WHITE, 0);
    }

    /** Makes the popup as wide as this many characters, so it keeps one size for every letter. */
    public void setFixedSize(int characters) {
        checkInit();
        mPopupText.setEms(characters);
    }

    /**
     * Colours the popup: its fill, a border of the given width in dp, the text colour and a text
     * shadow of the given radius in dp (0 for none).
     */
    public void setPopupColor(int backgroundColor, int borderColor, int borderWidthDp,
            int textColor, float textShadowDp) {
        checkInit();
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setStroke(dp(borderWidthDp), borderColor);
        background.setCornerRadius(dp(POPUP_CORNER_DP));
        mPopupText.setBackground(background);
        mPopupText.setTextColor(textColor);
        mPopupText.setShadowLayer(dp(textShadowDp), 0, 0, borderColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mList == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hidePopup();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        hidePopup();
        super.onDetachedFromWindow();
    }

    /** Scrolls the list to the row at height y of this strip and shows its indicator. */
    private void scrollTo(float y) {
        ListAdapter adapter = mList.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0 || getHeight() <= 0) {
            hidePopup();
            return;
        }
        int position = (int) (y / getHeight() * count);
        position = Math.max(0, Math.min(position, count - 1));
        mList.setSelection(mScrollable.getScrollPosition(position, 0));
        showPopup(mScrollable.getIndicatorForPosition(position, 0));
    }

    private void showPopup(String text) {
        mPopupText.setText(text);
        if (mPopup.isShowing() || mList.getWindowToken() == null) return;
        mPopupText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        mList.getLocationInWindow(location);
        int x = location[0] + (mList.getWidth() - mPopupText.getMeasuredWidth()) / 2;
        int y = location[1] + (mList.getHeight() - mPopupText.getMeasuredHeight()) / 2;
        mPopup.showAtLocation(mList, Gravity.TOP | Gravity.LEFT, x, y);
    }

    private void hidePopup() {
        if (mPopup != null && mPopup.isShowing()) mPopup.dismiss();
    }

    private void checkInit() {
        if (mPopupText == null) {
            throw new IllegalStateException("Call init before styling the QuickScroll");
        }
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
