/*
 * Runs the sign-up flow: it requests runtime permissions on creation, shows the sign-up fragment,
 * swaps to the token verification fragment when that fragment reports createAccount or
 * updateAccount, and finishes with RESULT_OK once the token is verified. A static flag, shared by
 * every instance, stops permissions from being asked again until a permission result arrives.
 */
package com.talradex.worldsecure.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.fragment.SignUpFragment;
import com.talradex.worldsecure.fragment.VerifyTokenFragment;
import com.talradex.worldsecure.web.responses.SignUpResponse;
import com.talradex.worldsecure.web.responses.VerifyTokenResponse;

import java.util.ArrayList;
import java.util.List;

public class SignUpActivity extends AppCompatActivity implements SignUpFragment.SignUpCallback, VerifyTokenFragment.VerifyTokenListener {
    /**
     * Static, so it outlives activity recreation within the process; only
     * onRequestPermissionsResult clears it.
     */
    private static boolean permissionRequested = false;

    private void requestPermissions() {
        // Before Android M permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!permissionRequested) {
                // Collects only the permissions not yet granted; if all four are granted the list
                // stays empty and nothing is requested.
                List<String> perms = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.READ_SMS);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.SEND_SMS);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.READ_CONTACTS);
                }

                if (perms.size() > 0) {
                    // The request is skipped only when the rationale flag is true for location,
                    // read SMS, send SMS and contacts alike, checked even for permissions already
                    // granted; otherwise the missing ones are requested.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)
                            && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)
                            && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        // A rationale is pending for every permission; nothing is requested

                    } else {
                        // Request code 2; the result handler ignores the code and the grant
                        // results.
                        ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 2);
                        permissionRequested = true;

                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Clearing the flag lets the next creation of this activity ask again for anything still
        // missing.
        permissionRequested = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        requestPermissions();

        //display the sign up fragment, unless the restored state already holds the screens
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, SignUpFragment.newInstance(), "sign_up").commit();

    }

    @Override
    public void onTokenVerified(VerifyTokenResponse verifyTokenResponse) {
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void createAccount(String phoneNumber, SignUpResponse signUpResponse) {

        //launch the verify fragment
        try {
            // The tag check stops a second verification screen from stacking when the callback
            // fires more than once.
            if (getSupportFragmentManager().findFragmentByTag("verify_token") == null) {
                // Back returns to the sign-up screen; commitAllowingStateLoss lets the swap happen
                // even after state was saved, at the cost that the change may not survive
                // restoration.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, VerifyTokenFragment.newInstance(), "verify_token").addToBackStack(null).commitAllowingStateLoss();
            }
        }
        catch (IllegalStateException ex) {

        }

    }

    /**
     * Behaves the same as createAccount: the phone number and response are not used here.
     */
    @Override
    public void updateAccount(String phoneNumber, SignUpResponse signUpResponse) {
        //launch the verify fragment
        try {
            if (getSupportFragmentManager().findFragmentByTag("verify_token") == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, VerifyTokenFragment.newInstance(), "verify_token").addToBackStack(null).commitAllowingStateLoss();
            }
        }
        catch (IllegalStateException ex) {

        }
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

}
