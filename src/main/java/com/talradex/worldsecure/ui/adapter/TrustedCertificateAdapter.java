/*
 * Shows certificates as rows with the organization as the main line and a secondary name below it.
 * replaceAll swaps the whole contents, and getView reuses recycled rows.
 */
package com.talradex.worldsecure.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.keystore.CertificateInfo;

import java.util.List;

public class TrustedCertificateAdapter extends ArrayAdapter<CertificateInfo>

{
    /**
     * Ctor.
     */
    public TrustedCertificateAdapter(Context context) {
        super(context, R.layout.trusted_certificates_item);
    }

    /**
     * Replaces all certificates by new ones.
     */
    public void replaceAll(List<CertificateInfo> certificates) {
        // Clears first, so the result is exactly the new list; null leaves the adapter empty.
        clear();
        if (certificates != null) {
            addAll(certificates);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when there is no recycled row; the parent gives layout parameters
            // without attaching the row.
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.trusted_certificates_item, parent, false);
        }

        // The item comes from the current, possibly filtered, set of certificates.
        CertificateInfo certificate = getItem(position);
        ((TextView) convertView.findViewById(R.id.subject_primary))
                .setText(certificate.getOrganization());
        ((TextView) convertView.findViewById(R.id.subject_secondary))
                .setText(certificate.getSecondaryName());
        return convertView;
    }

}
