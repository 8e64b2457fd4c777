package com.talradex.worldsecure.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.data.VpnProfile;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.ui.adapter.ProfileAdapter;

import java.util.ArrayList;

/**
 * Lists the VPN profiles from sign-in. Choosing one selects it, turns auto-select off and tells the
 * activity.
 */
public class VpnProfileListFragment extends ListFragment {

    public interface ProfileSelectionListener {
        void onProfileSelected(VpnProfile profile);
    }

    private ProfileSelectionListener listener;
    private ProfileAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ProfileSelectionListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter sorts its list in place, so it gets a copy of the app's.
        adapter = new ProfileAdapter(getActivity(), R.layout.profile_item, new ArrayList<>(WorldSecure.getInstance().getProfiles()));
        setListAdapter(adapter);
    }

    /** Moves the mark to the selected profile after the selection changed elsewhere. */
    public void refreshSelection() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        VpnProfile profile = adapter.getItem(position);
        WorldSecure.getInstance().selectProfile(profile);
        WorldSecure.getInstance().setAutoSelect(false);
        adapter.notifyDataSetChanged();
        listener.onProfileSelected(profile);
    }
}
