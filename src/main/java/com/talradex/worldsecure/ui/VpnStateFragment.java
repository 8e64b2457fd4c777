/*
 * Shows the VPN connection state, connection errors, and a four-position slider that chooses when
 * the VPN runs. onCreate binds VpnStateService; the connection stores the service in
 * WorldSecure.vpnState and registers this fragment as its listener. onStart and onStop also
 * register and unregister it. Each slider change saves the position under "sliderpos", rewrites
 * the description texts and calls WorldSecure.reconnect. Users without a subscription see the
 * slider fixed at 0 and an account button. The security override preference pins the slider at 3.
 * An error is shown at most once per connection id, and the ids are kept across recreation through
 * the saved instance state.
 */
package com.talradex.worldsecure.ui;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.activities.AccountActivity;
import com.talradex.worldsecure.callbacks.ReadyCallback;
import com.talradex.worldsecure.data.VpnProfile;
import com.talradex.worldsecure.logic.VpnStateService;
import com.talradex.worldsecure.logic.VpnStateService.ConnectionError;
import com.talradex.worldsecure.logic.assessment.SecurityAssessment;
import com.talradex.worldsecure.state.WorldSecure;

public class VpnStateFragment extends Fragment implements ReadyCallback, VpnStateService.VpnConnectionListener {
    private TextView descriptionView;
    private TextView descriptionTitleView;
    private TextView profileNameView;
    private TextView profileLabel;

    private SeekBar slider;
    private AlertDialog errorDialog;
    private ProgressDialog progressDialog;
   SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private ProgressDialog connectionDialog;
    private ProgressDialog pendingDialog;
    private Button animatedButton;


    /**
     * Id of the latest connection whose error may be shown.
     */
    private long errorConnectionId;
    /**
     * Errors of connections with an id at or below this value are treated as no error.
     */
    private long dismissedConnectionId;
    VpnProfile selectedProfile;

    /**
     * The dialog cannot be cancelled, so only its OK button closes it and records the dismissal.
     */
    private void showError(int message) {
        errorDialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The error of this connection is not shown again.
                        dismissedConnectionId = errorConnectionId;
                        errorDialog = null;
                    }
                })
                .show();
    }

    private void hideProfileViews(boolean animated) {
        profileLabel.setVisibility(View.GONE);
        profileNameView.setVisibility(View.GONE);
    }

    /**
     * Returns true when an error is in play, whether a dialog is newly shown or already open;
     * returns false when there is no error, so the caller shows the profile views. Example: with
     * dismissedConnectionId 5, connection 5 reporting AUTH_FAILED counts as no error and returns
     * false. Connection 6 sets errorConnectionId to 6 and shows the dialog; pressing OK then
     * raises dismissedConnectionId to 6.
     */
    private boolean handleConnectionState(long connectionId,
                                          String profileName, ConnectionError connectionError,
                                          SecurityAssessment assessmentResult) {
        if (connectionId > dismissedConnectionId) {
            errorConnectionId = connectionId;
        } else {
            connectionError = ConnectionError.NO_ERROR;
        }


        if (connectionError == ConnectionError.NO_ERROR) {
            dismissErrorDialog();
        } else {
            // An open error dialog is left alone, so repeated refreshes for the same error do not
            // stack dialogs.
            if (errorDialog != null) {
                return true;
            }

            dismissProgressDialogs();
            profileNameView.setText(profileName);
            hideProfileViews(true);
            applyDisabledState(false);

            switch (connectionError) {
                case AUTH_FAILED:
                    // An authentication failure caused by a BLOCK assessment gets its own message.
                    if (assessmentResult == SecurityAssessment.BLOCK) {
                        showError(R.string.error_assessment_failed);
                    } else {
                        showError(R.string.error_auth_failed);
                    }
                    break;
                case PEER_AUTH_FAILED:
                    showError(R.string.error_peer_auth_failed);
                    break;
                case LOOKUP_FAILED:
                    showError(R.string.error_lookup_failed);
                    break;
                case UNREACHABLE:
                    showError(R.string.error_unreachable);
                    break;
                default:
                    showError(R.string.error_generic);
                    break;
            }
            return true;
        }
        return false;
    }

    private void applyDisabledState(boolean animate) {


    }

    /**
     * Without a subscription the no-subscription text replaces whatever the slider wrote. With a
     * subscription, only position 0 is rewritten here; other positions keep the text set by the
     * slider listener.
     */
    private void updateSubscriptionText()
    {
        if (!WorldSecure.getInstance().isSubscribed()) {

            descriptionView.setText( R.string.state_nosub_text);

            descriptionTitleView.setText(R.string.state_nosub_title);




        } else if (slider.getProgress() == 0) {
            // The slider's listener does not run when the position is unchanged.
            descriptionView.setText(R.string.state_disabled_text);
            descriptionTitleView.setText(R.string.state_disabled_title);
        }


    }

    private void dismissProgressDialogs() {
        // All three dialog references are cleared together, but only when progressDialog is set.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            connectionDialog = null;
            pendingDialog = null;
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    @Override
    public void onStateRefresh() {
        if (getActivity() != null) {
            refreshConnectionState();
        }
    }

    /**
     * Requires WorldSecure.vpnState to be non-null; its callers are onStart after a null check,
     * the service connection, and the service's refresh callback.
     */
    public void refreshConnectionState() {
        long connectionId = WorldSecure.getInstance().vpnState.getConnectionId();
        VpnProfile lastProfile = WorldSecure.getInstance().vpnState.getProfile();
        WorldSecure.getInstance().vpnState.getState();
        ConnectionError connectionError = WorldSecure.getInstance().vpnState.getErrorState();
        SecurityAssessment assessmentResult = WorldSecure.getInstance().vpnState.getAssessmentResult();
        // Stays empty when the service has no profile.
        String profileName = "";
        if (lastProfile != null) {
            profileName = lastProfile.getTitle();
            lastProfile.getAuthor();
        }
        if (!handleConnectionState(connectionId, profileName, connectionError,
                assessmentResult)) {

            applyDisabledState(false);
            profileNameView.setText(profileName);
            profileLabel.setVisibility(View.VISIBLE);
            profileNameView.setVisibility(View.VISIBLE);



        }
    }

  @Override
    public void onReady() {
        updateSliderState();
        applySecurityOverride();



    }

    public void updateSliderState()
    {
        if (WorldSecure.getInstance().isSubscribed()) {
            // When no position is saved, the -1 default is clamped by setProgress to 0.
            slider.setProgress(prefs.getInt("sliderpos", -1));
            slider.setEnabled(true);

            animatedButton.setVisibility(View.GONE);



        } else {
            // If the position changes, the listener saves 0 as "sliderpos", which overwrites the
            // saved choice.
            slider.setProgress(0);

            slider.setEnabled(false);

            animatedButton.setVisibility(View.VISIBLE);

        }

        updateSubscriptionText();
    }




    /**
     * Example: with "securityoverride" true, setProgress(3) runs the listener, which saves 3,
     * writes the always-on texts and reconnects. The two lines below then replace those texts with
     * the override message, and the slider is locked.
     */
    public void applySecurityOverride()
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs.getBoolean("securityoverride", false)) {

            slider.setProgress(3);

            slider.setEnabled(false);

            descriptionTitleView.setText("Security override in effect");
            descriptionView.setText("Your VPN has been set to Always-On by your employer");

        }

    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);


        // The application context is used for both bindService and unbindService, so the unbind
        // matches this binding even though the activity may change.
        Context context = getActivity().getApplicationContext();

        serviceBound = context.bindService(new Intent(context, VpnStateService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);

        // Both ids restart at 0 unless saved state holds them; the keys must match
        // onSaveInstanceState.
        errorConnectionId = dismissedConnectionId = 0;
        if (icicle != null && icicle.containsKey("error_connection_id")) {
            errorConnectionId = (Long) icicle.getSerializable("error_connection_id");
            dismissedConnectionId = (Long) icicle
                    .getSerializable("dismissed_connection_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View rootView = inflater.inflate(R.layout.vpn_state_fragment, null);


        descriptionTitleView = rootView.findViewById(R.id.slider_desc_title);
        descriptionView = rootView.findViewById(R.id.slider_desc);
        profileLabel = rootView.findViewById(R.id.vpn_profile_label);
        profileNameView = rootView.findViewById(R.id.vpn_profile_name);

        final TextView typefaceDisabled = rootView.findViewById(R.id.textView_disabled);
        final TextView typefaceInsecure = rootView.findViewById(R.id.textView_insecure);
        final TextView typefaceAllWifi = rootView.findViewById(R.id.textView_allwifi);
        final TextView typefaceAlways = rootView.findViewById(R.id.textView_always);
        // Loaded before the listener and the setProgress calls below, which read and write it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        slider = rootView.findViewById(R.id.seekBar_main2);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            void resetTypefaces()
            {
                typefaceDisabled.setTypeface(null, Typeface.NORMAL);
                typefaceInsecure.setTypeface(null, Typeface.NORMAL);
                typefaceAllWifi.setTypeface(null, Typeface.NORMAL);
                typefaceAlways.setTypeface(null, Typeface.NORMAL);
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {



                // Every change, including programmatic setProgress calls, is committed
                // synchronously before the texts update.
                prefsEditor = prefs.edit();
                prefsEditor.putInt("sliderpos", progress);
                prefsEditor.commit();

                selectedProfile = WorldSecure.getInstance().findSelectedProfile();

                resetTypefaces();

                switch (progress) {
                    case 0:


                        typefaceDisabled.setTypeface(null, Typeface.BOLD);

                        descriptionView.setText(R.string.state_disabled_text);
                        descriptionTitleView.setText(R.string.state_disabled_title);
                        // Puts the no-subscription text over the disabled text when there is no
                        // subscription.
                        updateSubscriptionText();



                        break;

                    case 1:

                        typefaceInsecure.setTypeface(null, Typeface.BOLD);

                        descriptionView.setText(R.string.state_insecure_wifi_text);
                        descriptionTitleView.setText( R.string.state_insecure_wifi_title);






                        break;

                    case 2:
                        typefaceAllWifi.setTypeface(null, Typeface.BOLD);

                        descriptionView.setText(R.string.state_secure_wifi_text);
                        descriptionTitleView.setText( R.string.state_secure_wifi_title);


                        break;

                    case 3:
                        typefaceAlways.setTypeface(null, Typeface.BOLD);

                        descriptionView.setText(R.string.state_always_text);
                        descriptionTitleView.setText( R.string.state_always_title);




                        break;


                }
                // Called after the new position has been committed, on every change.
                WorldSecure.getInstance().reconnect();




            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        animatedButton = rootView.findViewById(R.id.animated_button);

        animatedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent i_account = new Intent(getActivity(), AccountActivity.class);
                startActivity(i_account);


                System.out.println("ARG");
            }

        });



        if (!WorldSecure.getInstance().isSubscribed()) {


            // Before the first layout pass the measured height is usually 0, so the button grows
            // from about 0 to 120 pixels over 1.5 seconds.
            ValueAnimator anim = ValueAnimator.ofInt(animatedButton.getMeasuredHeight(),
                    120);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = animatedButton.getLayoutParams();
                    layoutParams.height = val;
                    animatedButton.setLayoutParams(layoutParams);
                }
            });
            anim.setDuration(1500);
            anim.start();

        } else {

            animatedButton.setVisibility(View.GONE);



        }

        // Runs after the listener is attached, so this initial position is saved and triggers a
        // reconnect if it changes the progress.
        if (WorldSecure.getInstance().isSubscribed()) {
            slider.setProgress(prefs.getInt("sliderpos", -1));

        } else {
            slider.setProgress(0);

            slider.setEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the bindService in onCreate, whether or not the service is connected now.
        if (serviceBound) {
            getActivity().getApplicationContext().unbindService(serviceConnection);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The credit manager listener is active only between onResume and onPause.
        WorldSecure.getInstance().getCreditManager().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        WorldSecure.getInstance().getCreditManager().addListener(this);
        // Reapplied on each resume because the subscription or override may have changed while
        // paused.
        updateSliderState();
        applySecurityOverride();

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeps error suppression across recreation, so a dismissed error is not shown again.
        bundle.putSerializable("error_connection_id", errorConnectionId);
        bundle.putSerializable("dismissed_connection_id", dismissedConnectionId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // vpnState is null until the service connects; in that case registration happens in
        // onServiceConnected.
        if (WorldSecure.getInstance().vpnState != null) {
            WorldSecure.getInstance().vpnState.registerListener(this);
            refreshConnectionState();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (WorldSecure.getInstance().vpnState != null) {
            WorldSecure.getInstance().vpnState.unregisterListener(this);
        }
        // Dialogs are closed when the fragment stops, so none outlive its visible period.
        dismissErrorDialog();
        dismissProgressDialogs();
    }

    /**
     * Result of bindService; only a successful bind is undone in onDestroy.
     */
    private boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to the service's LocalBinder, which gives direct access to the
            // service object.
            WorldSecure.getInstance().vpnState = ((VpnStateService.LocalBinder) binder).getService();
            WorldSecure.getInstance().vpnState.registerListener(VpnStateFragment.this);


            refreshConnectionState();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {


            // Cleared so the null checks in onStart and onStop skip the lost service.
            WorldSecure.getInstance().vpnState = null;
        }
    };
}
