/*
 * Takes the activation code sent by SMS and verifies it with the server. It then registers the
 * device and hands the verification result to the host through VerifyTokenListener. When the
 * WorldSecure singleton already holds a session id, the code is filled in and submitted
 * automatically as the view is built. A failed step shows an error and finishes the host activity.
 * onAttach casts the context to VerifyTokenListener, so the host must implement it.
 */
package com.talradex.worldsecure.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.requests.ApiRequest;
import com.talradex.worldsecure.web.requests.RegisterDeviceRequest;
import com.talradex.worldsecure.web.requests.SignUpRequest;
import com.talradex.worldsecure.web.requests.VerifyTokenRequest;
import com.talradex.worldsecure.web.responses.ResponseParser;
import com.talradex.worldsecure.web.responses.VerifyTokenResponse;

public class VerifyTokenFragment extends BaseFragment implements ApiRequest.ResponseListener {

    public interface VerifyTokenListener {
        void onTokenVerified(VerifyTokenResponse response);
    }

    private VerifyTokenListener listener;
    private Button emailButton;
    private EditText codeField;
    private View rootView = null;
    private ProgressDialog progressDialog;

    private void showProgress(String message) {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Stores the session id under SMS_ACTIVATION_CODE only when it is non-empty; onCreate reads it
     * back into activationCode.
     */
    public static VerifyTokenFragment newInstance() {
        VerifyTokenFragment fragment = new VerifyTokenFragment();
        Bundle args = new Bundle();
        if (!WorldSecure.getInstance().getSessionId().isEmpty()) {
            args.putString("SMS_ACTIVATION_CODE", WorldSecure.getInstance().getSessionId());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reloads the session id, overwriting the argument value. When it is non-empty and the
     * fragment is added, it fills the field and clicks submit, which sends the verify request.
     * Must run after onCreateView sets codeField and rootView.
     */
    private void autoFillCode() {
        activationCode = WorldSecure.getInstance().getSessionId();
        if (activationCode != null && !activationCode.isEmpty() && isAdded()) {
            codeField.setText(activationCode);
            rootView.findViewById(R.id.submit).performClick();
        }
        updateKeyboard(false, codeField);
    }

    /**
     * Any exception from dismissing is swallowed, so callers never fail here.
     */
    private void hideProgress() {

        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
        catch (Exception ignored) {}
    }

    private void requestCodeByEmail() {
    }

    /**
     * Needs rootView and an activity; every caller reaches it only after an isAdded check.
     */
    void onVerificationFailed() {
        Snackbar.make(rootView.findViewById(R.id.submit), getString(R.string.sign_up_error_verify_token), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
        getActivity().finish();
    }

    @Override
    public void onResult(ApiRequest.ApiResult result, ResponseParser response) {

        // The dialog is dismissed before the isAdded check, so it closes even when the answer
        // arrives after the user has left.
        hideProgress();
        // An answer that arrives after the user has left the screen has nothing to show.
        if (!isAdded())
            return;

        switch (result) {
            case Success:
                if (response != null && response instanceof VerifyTokenResponse) {
                    final VerifyTokenResponse verified = (VerifyTokenResponse)response;
                    // Verification alone does not reach the host: the device must also register
                    // first, and meanwhile the dialog shows the signing-in message.
                    showProgress(getString(R.string.signing_in));

                    try {
                        new RegisterDeviceRequest(WorldSecure.getInstance().getApiUrl(), new ApiRequest.ResponseListener() {
                            @Override
                            public void onResult(ApiRequest.ApiResult result, ResponseParser response) {
                                hideProgress();
                                if (result == ApiRequest.ApiResult.Success && isAdded()) {
                                    // Passes on the verification result captured above, not the
                                    // registration response.
                                    listener.onTokenVerified(verified);
                                }
                                else if (isAdded()) {
                                    onVerificationFailed();
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        onVerificationFailed();
                    }
                }
                break;

            case Fail:
                onVerificationFailed();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (VerifyTokenListener)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // autoFillCode overwrites activationCode again when the view is created.
            activationCode = getArguments().getString("SMS_ACTIVATION_CODE");
        }

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify_token, container, false);
        rootView = view;

        final TextView sentToNumber = view.findViewById(R.id.sent_to_number);
        final EditText codeInput = view.findViewById(R.id.activation_code);
        final Button submitButton = view.findViewById(R.id.submit);
        Button reRequestButton = view.findViewById(R.id.re_request_activation_code);
        emailButton = view.findViewById(R.id.email_code);
        Button changeNumberButton = view.findViewById(R.id.change_mobile_number);
        final TextView errorView = view.findViewById(R.id.error_message);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            codeInput.setBackgroundResource(R.drawable.edit_text_grey_border);

        codeField = codeInput;

        // The keyboard is forced open only when no session id exists, because otherwise the code
        // is submitted automatically.
        if (WorldSecure.getInstance().getSessionId().isEmpty()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        // Below Honeycomb, tapping the field toggles the keyboard explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            codeField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                }
            });
        }

        // The watcher is attached only while the API URL is set and is removed before the final
        // text. The text left on screen is the sign_up_sms_sent_to string, unformatted.
        PhoneNumberFormattingTextWatcher tw = new PhoneNumberFormattingTextWatcher();
        sentToNumber.addTextChangedListener(tw);
        sentToNumber.setText(WorldSecure.getInstance().getApiUrl());
        sentToNumber.removeTextChangedListener(tw);
        sentToNumber.setText(getString(R.string.sign_up_sms_sent_to));

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                updateKeyboard(false, codeInput);
                errorView.setVisibility(View.INVISIBLE);

                showProgress(getString(R.string.sign_up_verify_code));
                // Uri.encode escapes the stored token, so '+12025550143' becomes '%2B12025550143'.
                // The notification token is sent with it, and the answer comes back to onResult.
                new VerifyTokenRequest(Uri.encode(WorldSecure.getInstance().getActiveToken()), codeInput.getText().toString(), WorldSecure.getInstance().getNotificationToken(), VerifyTokenFragment.this);
            }
        });

        reRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the sign-up again with the stored key and token; the listener is null, so
                // this screen gets no answer for it.
                new SignUpRequest(WorldSecure.getInstance().getActiveKey(), WorldSecure.getInstance().getActiveToken(), null);
            }
        });

        changeNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops one entry off the activity's back stack, leaving this screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestCodeByEmail();
            }
        });

        // Runs last, after codeField, rootView and the submit listener are set up, because it may
        // click submit.
        autoFillCode();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; every use of listener is guarded by isAdded.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the dialog first; a result still pending is handled by onResult if the
        // fragment is added when it arrives.
        hideProgress();
        if (codeField != null)
            updateKeyboard(false, codeField);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (codeField != null)
            updateKeyboard(true, codeField);
    }
}
