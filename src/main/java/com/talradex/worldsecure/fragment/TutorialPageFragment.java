/*
 * Displays one tutorial page whose layout, title, description and image all come from the
 * arguments set in newInstance.
 */
package com.talradex.worldsecure.fragment;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talradex.worldsecure.R;

public class TutorialPageFragment extends Fragment {

    /**
     * Packs the page data into the arguments Bundle, which the system keeps when it recreates the
     * fragment.
     */
    public static TutorialPageFragment newInstance(String title, String description, int imageResourceId, int layout) {
        TutorialPageFragment f = new TutorialPageFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("image", imageResourceId);
        args.putInt("layout", layout);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        Bundle args = getArguments();
        // Without arguments no view is inflated and null is returned.
        if (args != null) {
            // The chosen layout must contain title, description and image views, or the lookups
            // below return null.
            view = inflater.inflate(args.getInt("layout"), container, false);
            TextView title = view.findViewById(R.id.title);
            title.setText(args.getString("title"));
            ((TextView) view.findViewById(R.id.description)).setText(args.getString("description"));
            // From Jelly Bean on the title gets bold sans-serif-light; older devices keep the
            // layout's typeface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                title.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
            }
            ((ImageView)view.findViewById(R.id.image)).setImageResource(args.getInt("image"));
        }
        return view;
    }
}
