/*
 * Shows the title of the VPN profile that WorldSecure reports as selected, together with an
 * auto-select switch, and keeps both current. The activity registers itself as a WorldSecure
 * listener in onCreate and removes itself in onDestroy; onFinished re-reads both values. The
 * profile list fragment reports picks through onProfileSelected. A switch click stores the new
 * auto-select value, updates the title and tells that fragment to refresh its own selection.
 */
package com.talradex.worldsecure.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.callbacks.FinishedCallback;
import com.talradex.worldsecure.data.VpnProfile;
import com.talradex.worldsecure.state.WorldSecure;

public class VpnSelectActivity extends Activity implements FinishedCallback,VpnProfileListFragment.ProfileSelectionListener {

    private TextView selectedVpnView;
    private Switch autoSelectSwitch;
    /**
     * Reads both values back from WorldSecure; it needs findSelectedProfile to return a profile.
     */
    private void refreshSelection() {
        selectedVpnView.setText(WorldSecure.getInstance().findSelectedProfile().getTitle());
        autoSelectSwitch.setChecked(WorldSecure.getInstance().isAutoSelect());
    }

    @Override
    public void onFinished() {
        refreshSelection();
    }



    @Override
    public void onProfileSelected(VpnProfile profile)
    {
        // Shows the profile that was passed in rather than re-querying WorldSecure for it.
        selectedVpnView.setText(profile.getTitle());

        autoSelectSwitch.setChecked(WorldSecure.getInstance().isAutoSelect());

    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.vpn_select_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("VPN Location");

        selectedVpnView = this.findViewById(R.id.selected_vpn);

        autoSelectSwitch = this.findViewById(R.id.auto_select_switch);

        // The click handler is attached only when a profile is selected at creation time.
        if (WorldSecure.getInstance().findSelectedProfile() != null) {
            selectedVpnView.setText(WorldSecure.getInstance().findSelectedProfile().getTitle());

            autoSelectSwitch
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looks up the clicked view by its id, which resolves to the switch
                            // itself.
                            Switch sw = findViewById(v.getId());
                            WorldSecure.getInstance().setAutoSelect(sw.isChecked());
                            // The title is re-read after setAutoSelect so it shows whatever
                            // profile WorldSecure reports afterwards.
                            selectedVpnView.setText(WorldSecure.getInstance().findSelectedProfile().getTitle());
                            ((VpnProfileListFragment) getFragmentManager().findFragmentById(R.id.profile_list)).refreshSelection();



                        }
                    });
        }
        // setChecked does not fire the click listener, so this only syncs the display.
        autoSelectSwitch.setChecked(WorldSecure.getInstance().isAutoSelect());

        // Paired with removeListener in onDestroy.
        WorldSecure.getInstance().addListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.log, menu);



        return true;
    }


    @Override
    public void onDestroy()
    {
        WorldSecure.getInstance().removeListener(this);
        super.onDestroy();
    }

}
