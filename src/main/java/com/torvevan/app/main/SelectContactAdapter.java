/*
 * Lists contacts by name, with a text filter and a quick-scroll letter index. A copy of the list
 * made at construction is the source for filtering. Each filter run builds a new list from that
 * copy and swaps it into mContactList. getItem and getCount read mContactList, so the view shows
 * only the filtered contacts.
 */
package com.torvevan.app.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.torvevan.app.R;
import com.torvevan.app.data.ContactData;
import com.torvevan.app.uicontrols.TextView;
import com.torvevan.quickscroll.Scrollable;

import java.util.ArrayList;
import java.util.Locale;

public class SelectContactAdapter extends ArrayAdapter<ContactData> implements Scrollable {
    /**
     * Starts as the caller's list, the same one passed to super, and is replaced by a new list
     * after each filter run.
     */
    private ArrayList<ContactData> mContactList;
    /**
     * A snapshot taken at construction; later changes to the caller's list are not seen by the
     * filter.
     */
    private ArrayList<ContactData> mUnfilteredContactList;
    private Context mContext;
    private int mResourseId;

    public SelectContactAdapter(Context context, int resourceId, ArrayList<ContactData> contactList) {
        super(context, resourceId, contactList);

        mContactList = contactList;
        mContext = context;
        mResourseId = resourceId;
        mUnfilteredContactList = new ArrayList<ContactData>();
        mUnfilteredContactList.addAll(contactList);
    }

    static class Holder {
        TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This new holder is used only when a row is inflated; a recycled row reuses the holder
        // stored in its tag.
        Holder holder = new Holder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResourseId, parent, false);

            holder.name = (TextView) convertView.findViewById(R.id.select_contact_name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.name.setText(getItem(position).getName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread. Matching is a substring test, so "an"
                // matches both "Anna" and "Dan".
                ArrayList<ContactData> filteredContactsList = new ArrayList<ContactData>();
                // An empty query returns every contact. The name and the query are both lowercased
                // with the UK locale.
                if (!constraint.toString().equals("")) {
                    for (ContactData currentContact : mUnfilteredContactList) {
                        if (currentContact.getName().toLowerCase(Locale.UK)
                                .contains(constraint.toString().toLowerCase(Locale.UK))) {
                            filteredContactsList.add(currentContact);
                        }
                    }
                } else {
                    for (ContactData currentContact : mUnfilteredContactList) {
                        filteredContactsList.add(currentContact);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filteredContactsList;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread: it swaps the visible list, and notifyDataSetChanged
                // redraws with the new getCount and getItem results.
                mContactList = (ArrayList<ContactData>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public ContactData getItem(int position) {
        return mContactList.get(position);
    }

    @Override
    public int getCount() {
        return mContactList.size();
    }

    @Override
    public String getIndicatorForPosition(int childposition, int groupposition) {
        // The index letter is the name's first character with its case unchanged, so "anna" gives
        // "a".
        return Character.toString(getItem(childposition).getName().charAt(0));
    }

    @Override
    public int getScrollPosition(int childposition, int groupposition) {
        // The list is flat, so the group position is ignored and the child position is the scroll
        // position.
        return childposition;
    }
}
