package com.talradex.worldsecure.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talradex.worldsecure.logic.CertificateManager.CertificateSource;
import com.talradex.worldsecure.ui.CertificateListFragment;

/**
 * Lists the certificates this app has installed.
 */
public class CertificatesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            CertificateListFragment fragment = new CertificateListFragment();
            Bundle args = new Bundle();
            args.putSerializable("certificate_source", CertificateSource.LOCAL);
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
