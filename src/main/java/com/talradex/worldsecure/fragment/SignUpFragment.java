/*
 * Collects a mobile number, validates it with libphonenumber and sends it as a sign-up request,
 * then passes the answer to the host activity through SignUpCallback. onAttach casts the context
 * to that interface, so the host must implement it. Alongside the form, a Runnable on the main
 * looper polls the WorldSecure singleton for an existing id. If an id appears, it registers the
 * device and finishes the activity with a result code. Mode decides which callback method receives
 * the result.
 */
package com.talradex.worldsecure.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.talradex.worldsecure.R;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.util.ResourceLookup;
import com.talradex.worldsecure.web.requests.ApiRequest;
import com.talradex.worldsecure.web.requests.RegisterDeviceRequest;
import com.talradex.worldsecure.web.requests.SignUpRequest;
import com.talradex.worldsecure.web.responses.ResponseParser;
import com.talradex.worldsecure.web.responses.SignUpResponse;

public class SignUpFragment extends BaseFragment implements ApiRequest.ResponseListener {

    /**
     * Implemented by the host activity: createAccount receives a first sign-up and updateAccount a
     * change of an already stored number.
     */
    public interface SignUpCallback {
        void createAccount(String phoneNumber, SignUpResponse response);
        void updateAccount(String phoneNumber, SignUpResponse response);
    }

    private View rootView = null;
    private EditText mobileField;
    /**
     * Static, so every instance shares one handler bound to the main thread; the poll Runnable is
     * posted here so it runs on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private SignUpCallback callback;
    private ProgressDialog progressDialog;

    /**
     * Set to Change in the submit handler when an active token exists; nothing in this class sets
     * it back to New.
     */
    SignUpMode mode = SignUpMode.New;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    private void showProgress(String message) {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Reads the SIM's ISO country and maps it through ResourceLookup; onCreateView prefixes the
     * result with '+' and skips prefilling when it is null.
     */
    private String detectCountryCode() {
        TelephonyManager telephonyManager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyManager.getSimCountryIso();
        return ResourceLookup.resolve(getContext(), countryCode);
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onResult(ApiRequest.ApiResult result, ResponseParser response) {
        // An answer that arrives after the user has left the screen has nothing to show.
        if (!isAdded())
            return;
        switch (result) {

            case Success:
                // Only a SignUpResponse is acted on; any other response leaves the screen as it
                // is.
                if (response != null && response instanceof SignUpResponse) {

                    SignUpResponse signUpResponse = (SignUpResponse)response;
                    boolean keepTrying = true;
                    int count = 0;

                    // Wait for the session id; after three tries the result is passed on regardless
                    while (keepTrying) {

                        // The session id is read again on each pass, and while it is empty the
                        // pass sleeps one second before count is raised.
                        if (WorldSecure.getInstance().getSessionId().isEmpty()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {

                            // The dialog is dismissed before the callback, so a callback that
                            // throws still leaves no dialog on screen.
                            hideProgress();

                            try {
                                switch (mode) {
                                    case New:
                                        callback.createAccount(signUpResponse.getPhoneNumber(), signUpResponse);
                                        break;
                                    case Change:
                                        callback.updateAccount(signUpResponse.getPhoneNumber(), signUpResponse);
                                        break;
                                }
                            } catch (Exception e) {
                                Snackbar.make(rootView.findViewById(R.id.submit), getString(R.string.sign_up_error_sign_up), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }

                            keepTrying = false;
                        }

                        count++;

                        // Example: if the session id stays empty, each of three passes sleeps one
                        // second and count reaches 3. The callback then runs here with the same
                        // mode switch, and the dialog is hidden after it.
                        if (keepTrying && count >= 3) {
                            switch (mode) {
                                case New:
                                    callback.createAccount(signUpResponse.getPhoneNumber(), signUpResponse);
                                    break;
                                case Change:
                                    callback.updateAccount(signUpResponse.getPhoneNumber(), signUpResponse);
                                    break;
                            }

                            hideProgress();
                            keepTrying = false;
                        }
                    }
                }
                break;

            // A failed request shows the error and then finishes the host activity, so the user
            // leaves this screen.
            case Fail:
                hideProgress();
                Snackbar.make(rootView.findViewById(R.id.submit), getString(R.string.sign_up_error_sign_up), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement SignUpCallback.
        callback = (SignUpCallback)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        rootView = view;

        final EditText mobileNumber = view.findViewById(R.id.mobile_number);
        final Button submitButton = view.findViewById(R.id.submit);
        final TextView errorView = view.findViewById(R.id.error_message);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mobileNumber.setBackgroundResource(R.drawable.edit_text_grey_border);

        // Formats digits as they are typed, so the field can hold spaces and dashes, which parse()
        // below accepts.
        mobileNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mobileField = mobileNumber;

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

        // A stored token is shown for editing. Otherwise the field is seeded with '+' and the
        // detected code, so a resolved value of 44 gives '+44'.
        if (WorldSecure.getInstance().getActiveToken() != null && !WorldSecure.getInstance().getActiveToken().isEmpty())
            mobileNumber.setText(WorldSecure.getInstance().getActiveToken());
        else {
            String countryCode = detectCountryCode();
            if (countryCode != null)
                mobileNumber.setText(String.format("+%s", countryCode));
        }

        mobileNumber.setSelection(mobileNumber.getText().length());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String number = mobileNumber.getText().toString();
                // Rewrites an international '00' prefix as '+', so '0044…' becomes '+44…'. parse()
                // below gets no default region, so it needs the leading '+'.
                if (number.startsWith("00")) {
                    number = "+" + number.substring(2);
                    mobileNumber.setText(number);
                }

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.getRootView().requestFocus();

                Phonenumber.PhoneNumber parsedNumber = null;
                boolean isValid;

                try {
                    // A parse failure and a number that parses but is not valid both end in the
                    // error branch.
                    parsedNumber = phoneUtil.parse(number, null);
                    isValid = phoneUtil.isValidNumber(parsedNumber);
                }
                catch (NumberParseException e) {
                    isValid = false;
                }

                if (isValid) {

                    errorView.setVisibility(View.GONE);
                    // The entered text, after the '00' rewrite, is stored as the personal code;
                    // the E.164 form is stored separately below.
                    WorldSecure.getInstance().setPersonalCode(number);

                    if (parsedNumber != null) {

                        // E.164 drops spacing and punctuation, so '+1 202-555-0143' becomes
                        // '+12025550143'; this form is stored and sent to the server.
                        String formattedNumber = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

                        // An existing active token means the user is changing a number, so the
                        // later result goes to updateAccount.
                        if (WorldSecure.getInstance().getActiveToken() != null && !WorldSecure.getInstance().getActiveToken().isEmpty()) {
                            mode = SignUpMode.Change;
                        }

                        WorldSecure.getInstance().setPersonalToken(formattedNumber);

                        showProgress(getString(R.string.sign_up_requesting));
                        new SignUpRequest(WorldSecure.getInstance().getActiveKey(), formattedNumber, SignUpFragment.this);
                    }
                }
                else {
                    Log.i("SignUpFragment", "User entered invalid phone number: " + number);
                    errorView.setText(getString(R.string.sign_up_error_invalid_number));
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Polls a few times for an existing id to configure automatically
        Runnable autoRegisterPoll = new Runnable() {
            @Override
            public void run() {
                // Once the user has left the screen, polling ends.
                if (!isAdded())
                    return;

                // An id that is already present lets the device be registered against the API URL
                // without a number being entered.
                if (WorldSecure.getInstance().getActiveId() != null && !WorldSecure.getInstance().getActiveId().isEmpty()) {

                    showProgress(getString(R.string.auto_configure_in_progress));

                    new RegisterDeviceRequest(WorldSecure.getInstance().getApiUrl(), new ApiRequest.ResponseListener() {
                        @Override
                        public void onResult(ApiRequest.ApiResult result, ResponseParser response) {
                            switch (result) {
                                case Success:
                                    // Result code 101 is what the launching activity sees when
                                    // auto-configuration succeeds, unless the user has left.
                                    if (isAdded()) {
                                        getActivity().setResult(101);
                                        getActivity().finish();
                                    }
                                    break;
                                case Fail:
                                    // Clears the stored id after a failed registration, so the id
                                    // check on any later poll fails.
                                    WorldSecure.getInstance().setPersonalId("");
                                    if (isAdded())
                                        Snackbar.make(rootView.findViewById(R.id.submit), getString(R.string.auto_configure_error), Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    break;
                            }

                            // Runs for both results, even after the fragment is detached, because
                            // hideProgress only touches the dialog.
                            hideProgress();
                        }
                    });
                } else {
                    // Rechecks every 100 ms while pollCount is below 10. The first post plus ten
                    // reposts give at most eleven checks, about 1.1 seconds.
                    if (pollCount < 10) {
                        pollCount++;
                        mainHandler.postDelayed(this, 100);
                    }
                }
            }
        };

        mainHandler.postDelayed(autoRegisterPoll, 100);

        return view;
    }

    /**
     * Counts reposts of the poll and starts at 0 for each new fragment instance.
     */
    private int pollCount = 0;

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the host is no longer referenced; onResult returns early when the
        // fragment is not added, before the callback is used.
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mobileField != null)
            updateKeyboard(false, mobileField);
        // Dismisses the dialog on pause; a request's later answer is still handled by onResult if
        // the fragment is added.
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mobileField != null)
            updateKeyboard(true, mobileField);
    }
}
