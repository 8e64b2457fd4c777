/*
 * Lists VPN profiles sorted by title, ignoring case, and marks the profile whose title matches the
 * current selection. The caller's list is sorted in place when the adapter is built and again on
 * every notifyDataSetChanged, so the caller sees the same reordering.
 */
package com.talradex.worldsecure.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.data.VpnProfile;
import com.talradex.worldsecure.state.WorldSecure;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter that lists profiles sorted by title and marks the selected one.
 */
public class ProfileAdapter extends ArrayAdapter<VpnProfile>
{
    private final int layoutResId;
    private final List<VpnProfile> profiles;

    public ProfileAdapter(Context context, int layoutResId, List<VpnProfile> objects)
    {
        super(context, layoutResId, objects);
        this.layoutResId = layoutResId;
        // The same list handed to super, so sorting it here reorders what the adapter shows.
        this.profiles = objects;

        sortProfiles();
    }

    private void sortProfiles()
    {
        Collections.sort(profiles, new Comparator<VpnProfile>()
        {
            public int compareProfiles(VpnProfile profileOne, VpnProfile profileTwo)
            {
                // Ignoring case puts "alpha" before "Beta", where a plain compareTo would put
                // "Beta" first because upper case sorts first.
                return profileOne.getTitle().compareToIgnoreCase(profileTwo.getTitle());
            }

            @Override
            public int compare(VpnProfile profileOne, VpnProfile profileTwo)
            {
                return compareProfiles(profileOne, profileTwo);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutResId, null);
        }

        VpnProfile profile = getItem(position);
        TextView textView = convertView.findViewById(R.id.profile_item_name);
        textView.setText(profile.getTitle());

        // Selection is matched by title, so two profiles with the same title would both be marked.
        String selectedProfileName = WorldSecure.getInstance().findSelectedProfile().getTitle();
        ImageView selectedProfileIndicator = convertView.findViewById(R.id.selected_profile_indicator);
        if(selectedProfileName.equals(profile.getTitle()))
        {
            //mark as selected
            selectedProfileIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the indicator's space, so names stay aligned across
            // rows.
            selectedProfileIndicator.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Sorting before the base notification means rows added since the last sort are drawn in
        // title order.
        sortProfiles();
        super.notifyDataSetChanged();
    }
}
