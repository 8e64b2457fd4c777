/*
 * Shows a scrollable licence text whose raw resource id comes from the arguments under the key
 * CONTENT, read through LicenceFragment.readRawLicence.
 */
package com.talradex.worldsecure.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talradex.worldsecure.R;


public class LicenceContentFragment extends Fragment {

    /**
     * Mandatory Empty Constructor
     **/
    public LicenceContentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_licence, container, false);
        // Arguments must be set with a CONTENT int before the view is created; otherwise
        // getArguments returns null.
        int resource = getArguments().getInt("CONTENT");
        TextView textView = rootView.findViewById(R.id.licenseText);
        // Reads through the container's context, so the fragment needs a parent container.
        String content = LicenceFragment.readRawLicence(container.getContext(), resource);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(content);
        return rootView;
    }

}
