/*
 * Binds SettingsData items to rows that all use one inflated layout, which holds a plain title, a
 * gender line and an orange title. Three row types choose which of these views are visible. A
 * Holder caches each row's views and the type it last showed, so visibility is reset only when a
 * recycled row changes type. The title colour depends on the item's action type. For some action
 * types a lock icon is drawn beside the title, depending on isPrivate.
 */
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

public class ProfileSettingsAdapter extends ArrayAdapter<SettingsData> {
    private List<SettingsData> mFieldsListSettings;
    private Context mContext;
    private int mResourseId;

    /**
     * Loaded again from resources on every getView call, and used by needLock for the row being
     * bound.
     */
    Drawable mLock;
    /**
     * Cached child views of one row. currentType is -1 until the row is first bound to an item
     * type.
     */
    static class Holder {
        int currentType = -1;
        TextView title;
        TextView gender;
        TextView titleOrange;
        View line;
        View lineOrange;
    }
    /**
     * Holds the row currently being bound. The setDataFor and lock helpers read it, so they work
     * only when called from getView after it has been set.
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
        // The context must be an Activity, because the inflater is taken from it below.
        mLock = mContext.getResources().getDrawable(R.drawable.ic_lock_selector);

        if (convertView == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            mHolder = new Holder();

            convertView = inflater.inflate(mResourseId, parent, false);
            mHolder.title = (TextView) convertView.findViewById(R.id.profile_settings_text);
            mHolder.gender = (TextView) convertView.findViewById(R.id.profile_settings_gender);
            mHolder.gender.setTextColor(mContext.getResources().getColorStateList(
                    R.color.light_gray_text_selector));
            mHolder.titleOrange = (TextView) convertView
                    .findViewById(R.id.profile_settings_orange_text);
            mHolder.line = convertView.findViewById(R.id.profile_settings_line);
            mHolder.lineOrange = convertView.findViewById(R.id.profile_settings_orange_line);

            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }
        SettingsData currentItem = getItem(position);
        // True when this row last showed a different type, or has never been bound. Only then do
        // the helpers toggle visibility. For example, a row that last showed TEXT_ORANGE_TYPE and
        // is now TEXT_TYPE shows title and line and hides the orange views.
        boolean isChangeStruct = false;
        if (mHolder.currentType != currentItem.type) {
            mHolder.currentType = getItem(position).type;
            isChangeStruct = true;
        }

        // Profession and description get the lighter gray title color, all others the regular gray.
        if (getItem(position).actionType == SettingsData.ACTION_TYPE_CHANGE_PROFESSION
                || getItem(position).actionType == SettingsData.ACTION_TYPE_CHANGE_DESCRIPTION) {
            mHolder.title.setTextColor(mContext.getResources().getColorStateList(
                    R.color.light_gray_text_selector));
        } else {
            mHolder.title.setTextColor(mContext.getResources().getColorStateList(
                    R.color.gray_text_selector));
        }

        // An unknown type sets no text, so the row keeps whatever it showed before.
        switch (getItem(position).type) {
            case SettingsData.TEXT_TYPE:
                setDataForTextType(position, isChangeStruct, currentItem);
                break;

            case SettingsData.TEXT_WITH_GENDER_TYPE:
                setDataForTextWithGenderType(position, isChangeStruct, currentItem);
                break;

            case SettingsData.TEXT_ORANGE_TYPE:
                setDataForTextOrangeType(position, isChangeStruct, currentItem);
                break;

            default:
                break;
        }

        // Set lock
        if (currentItem.actionType == SettingsData.ACTION_TYPE_CHANGE_EMAIL
                || currentItem.actionType == SettingsData.ACTION_TYPE_CHANGE_LOCATION
                || currentItem.actionType == SettingsData.ACTION_TYPE_CHANGE_PERSON_DATA
                || currentItem.actionType == SettingsData.ACTION_TYPE_CHANGE_EDIT_CHILD) {
            setLock(currentItem);
        } else {
            // Clears any lock icon left on a recycled row by an earlier item.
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

    /**
     * Person data, email and location rows show the lock when the item is private.
     */
    private void setLock(SettingsData currentItem) {
        switch (currentItem.actionType) {
            case SettingsData.ACTION_TYPE_CHANGE_PERSON_DATA:
                needLock(currentItem.isPrivate);
                break;

            case SettingsData.ACTION_TYPE_CHANGE_EMAIL:
                needLock(currentItem.isPrivate);
                break;

            case SettingsData.ACTION_TYPE_CHANGE_LOCATION:
                needLock(currentItem.isPrivate);
                break;

            // A child row is inverted: the lock shows when the item is not private.
            case SettingsData.ACTION_TYPE_CHANGE_EDIT_CHILD:
                needLock(!currentItem.isPrivate);
                break;
            default:
                break;
        }
    }

    /**
     * The lock goes on the right side of the title (the third slot of
     * setCompoundDrawablesWithIntrinsicBounds); false removes all drawables.
     */
    private void needLock(boolean isLock) {
        if (isLock) {
            mHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, mLock, null);
        } else {
            mHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }
}
