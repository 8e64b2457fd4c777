/*
 * Shows a swipeable tutorial of six pages, each built from parallel static lists of title,
 * description, image and layout resources, with a DotPager marking the current page. onCreateView
 * fills the lists and builds an adapter that creates every page up front. The activity's
 * get_started view is shown only on the last page. The lists are static, so all instances share
 * them.
 */
package com.talradex.worldsecure.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.ui.DotPager;

import java.util.ArrayList;
import java.util.List;

public class TutorialFragment extends Fragment {

    /**
     * The four lists are read by index: entry i of each list forms page i, so all four must be as
     * long as titles.
     */
    private static final List<Integer> titles = new ArrayList<>();
    private static final List<Integer> descriptions = new ArrayList<>();
    private static final List<Integer> images = new ArrayList<>();
    private static final List<Integer> layouts = new ArrayList<>();

    /**
     * Clears before adding, so creating the view again does not append duplicates. It must run
     * before the adapter is constructed, because the adapter reads these lists.
     */
    private void populatePages() {

        titles.clear();
        titles.add(0, R.string.tutorial_title_intro);
        titles.add(1, R.string.tutorial_title_1);
        titles.add(2, R.string.tutorial_title_2);
        titles.add(3, R.string.tutorial_title_local_number);
        titles.add(4, R.string.tutorial_title_google_play);
        titles.add(5, R.string.tutorial_title_outro);

        descriptions.clear();
        descriptions.add(0, R.string.tutorial_description_intro);
        descriptions.add(1, R.string.tutorial_description_1);
        descriptions.add(2, R.string.tutorial_description_2);
        descriptions.add(3, R.string.tutorial_description_local_number);
        descriptions.add(4, R.string.tutorial_description_google_play);
        descriptions.add(5, R.string.tutorial_description_outro);

        images.clear();
        images.add(0, R.drawable.intro);
        images.add(1, R.drawable.vpn);
        images.add(2, R.drawable.vpnoh);
        images.add(3, R.drawable.vpnillustration);
        images.add(4, R.drawable.it);
        images.add(5, R.drawable.ws_title);

        layouts.clear();
        // Pages 0 and 5 use frag_tut_page_top, and pages 1 to 4 use frag_tut_page.
        layouts.add(0, R.layout.frag_tut_page_top);
        layouts.add(1, R.layout.frag_tut_page);
        layouts.add(2, R.layout.frag_tut_page);
        layouts.add(3, R.layout.frag_tut_page);
        layouts.add(4, R.layout.frag_tut_page);
        layouts.add(5, R.layout.frag_tut_page_top);
    }

    private DotPager dotPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        populatePages();
        final View view = inflater.inflate(R.layout.frag_tut, container, false);

        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        TutorialAdapter adapter = new TutorialAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // dotPager is assigned a few lines below; the listener only reads it when a page
                // is selected.
                dotPager.setCurrentPage(position);

                // This relies on the adapter count equal to titles.size(), which the adapter
                // constructor ensures. With 6 titles, position 5 is the last page.
                boolean lastPage = position == titles.size() - 1;
                // get_started is looked up in the activity rather than this view, so the host
                // layout must contain it. On other pages it is INVISIBLE, which still takes up
                // space.
                getActivity().findViewById(R.id.get_started).setVisibility((lastPage) ? View.VISIBLE : View.INVISIBLE);
            }
        });

        dotPager = view.findViewById(R.id.dot_pager);
        // The dot count comes from the adapter, so it follows the number of titles.
        dotPager.setPageCount(adapter.getCount());

        return view;
    }

    public class TutorialAdapter extends FragmentPagerAdapter {

        /**
         * Every page fragment is created in the constructor and kept here; getItem returns these
         * same instances.
         */
        final List<Fragment> pages;

        public TutorialAdapter(FragmentManager manager, Context context) {
            super(manager);

            Resources res = context.getResources();
            pages = new ArrayList<>();
            // Resolves the string IDs to text now with the given context, and passes the image and
            // layout IDs through unchanged.
            for (int i = 0; i < titles.size(); i++) {
                TutorialPageFragment page = TutorialPageFragment.newInstance(res.getString(titles.get(i)), res.getString(descriptions.get(i)), images.get(i), layouts.get(i));
                pages.add(page);
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }
    }
}
