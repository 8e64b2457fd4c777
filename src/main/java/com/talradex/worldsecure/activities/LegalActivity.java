/*
 * Shows the app's version and four rows, each opening a legal text stored as a raw resource. A tap
 * calls openDocument, which maps the chosen document type to its raw resource id, passes that id
 * to a new content fragment under the key "CONTENT" and replaces the container with it. The
 * replacement goes on the back stack, so Back returns to the list of rows.
 */
package com.talradex.worldsecure.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.fragment.LicenceContentFragment;
import com.talradex.worldsecure.state.WorldSecure;

import java.util.Map;

public class LegalActivity extends PresenterActivity {

    private RelativeLayout copyrightNotice;
    private RelativeLayout  licenseLayout;
    private RelativeLayout privacyLayout;
    private RelativeLayout fairPlayLayout;

    /**
     * One value per tappable row; openDocument's switch maps each to its raw text resource.
     */
    private enum DocumentType {
        COPYRIGHT,
        LICENSE,
        PRIVACY,
        FAIR_PLAY
    }

    private void openDocument(DocumentType document) {
        LicenceContentFragment fragment = new LicenceContentFragment();
        Bundle args = new Bundle();
        // 0 is not a valid resource id, so it marks that no case matched and the guard below opens
        // nothing.
        int res = 0;
        switch (document) {
            case COPYRIGHT:
                res = R.raw.copyright;
                break;
            case LICENSE:
                res = R.raw.licence;
                break;
            case PRIVACY:
                res = R.raw.privacy_policy;
                break;
            case FAIR_PLAY:
                res = R.raw.fair_play;
                break;
        }
        if (res != 0) {
            // The fragment reads the resource id from its arguments under this key.
            args.putInt("CONTENT", res);
            fragment.setArguments(args);
            // Replace plus addToBackStack lets Back pop the document and show the list again; the
            // open transition animates the change.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_activity);

        // The version line is filled only when both keys are present; the name goes into the
        // format first, then the code.
        Map appInfo = WorldSecure.getInstance().getAppInfo();
        if (appInfo.containsKey("versionCode") && appInfo.containsKey("versionName")) {
            TextView versionText = findViewById(R.id.release_number);
            versionText.setText(String.format(getString(R.string.legal_version),
                    appInfo.get("versionName"),
                    appInfo.get("versionCode")));
        }

        copyrightNotice = findViewById(R.id.copyright_notice);
        // Each row's click listener opens its own document type.
        copyrightNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocument(DocumentType.COPYRIGHT);
            }
        });

        licenseLayout = findViewById(R.id.terms_and_software_license);
        licenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocument(DocumentType.LICENSE);
            }
        });

        privacyLayout = findViewById(R.id.privacy_policy);
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocument(DocumentType.PRIVACY);
            }
        });

        fairPlayLayout = findViewById(R.id.fair_play_policy);
        fairPlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocument(DocumentType.FAIR_PLAY);
            }
        });
    }

}
