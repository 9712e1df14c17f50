package com.torvevan.app.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torvevan.app.R;
import com.torvevan.app.data.SettingsData;
import com.torvevan.app.uicontrols.TextView;

import java.util.List;

/**
 * Settings list rows of three layouts in one view: plain text (type 0), text with gender and year
 * (type 1) and orange text (type 2).
 */
public class ProfileSettingsAdapter extends ArrayAdapter<SettingsData> {
    private List<SettingsData> mFieldsListSettings;
    private Context mContext;
    private int mResourseId;

    /**
     * Reloaded on every getView call, and shared by every row that shows a lock.
     */
    Drawable mLock;
    static class Holder {
        /**
         * Starts at -1 so the first bind always counts as a layout change and sets every view's
         * visibility.
         */
        int currentType = -1;
        TextView title;
        TextView gender;
        TextView titleOrange;
        View line;
        View lineOrange;
    }
    /**
     * The holder of the row now being bound; the set... helpers below write to it, so they must
     * only run from inside getView.
     */
    private Holder mHolder;

    public ProfileSettingsAdapter(Context context, int resourceId, List<SettingsData> objects) {
        super(context, resourceId, objects);

        mFieldsListSettings = objects;
        mContext = context;
        mResourseId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mLock = mContext.getResources().getDrawable(R.drawable.ic_lock_selector);

        if (convertView == null) {
            // The context must be an Activity, or this cast fails.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            mHolder = new Holder();

            convertView = inflater.inflate(mResourseId, parent, false);
            mHolder.title = (TextView) convertView.findViewById(R.id.profile_settings_text);
            mHolder.gender = (TextView) convertView.findViewById(R.id.profile_settings_gender);
            mHolder.gender.setTextColor(mContext.getResources().getColorStateList(
                    R.color.light_gray_text_selector));
            mHolder.titleOrange = (TextView) convertView
                    .findViewById(R.id.profile_settings_orange_text);
            mHolder.line = (View) convertView.findViewById(R.id.profile_settings_line);
            mHolder.lineOrange = (View) convertView.findViewById(R.id.profile_settings_orange_line);

            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }
        SettingsData currentItem = getItem(position);
        boolean isChangeStruct = false;
        // Visibility is reset only when a recycled row switches type; a row bound again with the
        // same type keeps its views as they were.
        if (mHolder.currentType != currentItem.type) {
            mHolder.currentType = getItem(position).type;
            isChangeStruct = true;
        }

        // Action types 3 and 4 get the lighter gray title color, all others the regular gray.
        if (getItem(position).actionType == 3 || getItem(position).actionType == 4) {
            mHolder.title.setTextColor(mContext.getResources().getColorStateList(
                    R.color.light_gray_text_selector));
        } else {
            mHolder.title.setTextColor(mContext.getResources().getColorStateList(
                    R.color.gray_text_selector));
        }

        switch (getItem(position).type) {
            case 0:
                setDataForTextType(position, isChangeStruct, currentItem);
                break;

            case 1:
                setDataForTextWithGenderType(position, isChangeStruct, currentItem);
                break;

            case 2:
                setDataForTextOrangeType(position, isChangeStruct, currentItem);
                break;

            default:
                break;
        }

        // Set lock
        if (currentItem.actionType == 1 || currentItem.actionType == 2
                || currentItem.actionType == 0
                || currentItem.actionType == 6) {
            setLock(currentItem);
        } else {
            mHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        return convertView;
    }

    @Override
    public SettingsData getItem(int position) {
        return mFieldsListSettings.get(position);
    }

    private void setDataForTextType(int position, boolean isChangeStruct, SettingsData item) {
        mHolder.title.setText(item.title);

        if (isChangeStruct) {
            mHolder.title.setVisibility(View.VISIBLE);
            mHolder.line.setVisibility(View.VISIBLE);
            mHolder.gender.setVisibility(View.GONE);
            mHolder.titleOrange.setVisibility(View.GONE);
            mHolder.lineOrange.setVisibility(View.GONE);
        }
    }

    private void setDataForTextOrangeType(int position, boolean isChangeStruct, SettingsData item) {
        mHolder.titleOrange.setText(item.title);

        if (isChangeStruct) {
            mHolder.titleOrange.setVisibility(View.VISIBLE);
            mHolder.lineOrange.setVisibility(View.VISIBLE);
            mHolder.gender.setVisibility(View.GONE);
            mHolder.title.setVisibility(View.GONE);
            mHolder.line.setVisibility(View.GONE);
        }
    }

    private void setDataForTextWithGenderType(int position, boolean isChangeStruct, SettingsData item) {
        mHolder.title.setText(item.title);
        mHolder.gender.setText(item.genderWithYear);

        if (isChangeStruct) {
            mHolder.title.setVisibility(View.VISIBLE);
            mHolder.gender.setVisibility(View.VISIBLE);
            mHolder.line.setVisibility(View.VISIBLE);
            mHolder.titleOrange.setVisibility(View.GONE);
            mHolder.lineOrange.setVisibility(View.GONE);
        }
    }

    private void setLock(SettingsData currentItem) {
        switch (currentItem.actionType) {
            case 0:
                needLock(currentItem.isPrivate);
                break;

            case 1:
                needLock(currentItem.isPrivate);
                break;

            case 2:
                needLock(currentItem.isPrivate);
                break;

            // Type 6 is inverted: the lock shows when the item is not private.
            case 6:
                needLock(!currentItem.isPrivate);
                break;
            default:
                break;
        }
    }

    private void needLock(boolean isLock) {
        if (isLock) {
            mHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, mLock, null);
        } else {
            mHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }
}
