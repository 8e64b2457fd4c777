/*
 * Shows the licence raw resource in a scrollable text view. It also provides readRawLicence, a
 * static helper that LicenceContentFragment uses too, which loads a raw text resource line by
 * line.
 */
package com.talradex.worldsecure.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talradex.worldsecure.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenceFragment extends Fragment {

    /**
     * Mandatory Empty Constructor
     * */
    public LicenceFragment() {}

    /**
     * Returns the resource text with every line ended by a newline, so a final line without one
     * gains it, and returns null if reading fails. An unknown id throws
     * Resources.NotFoundException from openRawResource.
     */
    public static String readRawLicence(Context context, int id) {
        Resources resources = context.getResources();
        InputStream rawResource = resources.openRawResource(id);
        // Decodes with the platform default charset.
        InputStreamReader inputStreamReader = new InputStreamReader(rawResource);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder textBuilder = new StringBuilder();

        String line;
        try {
            while (( line = reader.readLine()) != null)
            {
                textBuilder.append(line);
                textBuilder.append('\n');
            }
        } catch (IOException e) {
            // The finally block still closes the reader before null is returned.
            return null;
        } finally {
            // Closing the reader closes the resource stream under it.
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }

        return textBuilder.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_licence, container, false);

        TextView licenseText = rootView.findViewById(R.id.licenseText);
        String content = readRawLicence(rootView.getContext(), R.raw.licence);
        licenseText.setMovementMethod(new ScrollingMovementMethod());
        licenseText.setText(content);
        return rootView;
    }

}
