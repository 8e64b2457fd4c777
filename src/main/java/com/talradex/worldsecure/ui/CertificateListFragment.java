/*
 * Shows the certificates of one certificate source in a searchable list and reports taps to the
 * host activity. onActivityCreated builds the adapter, reads the source from the
 * "certificate_source" argument and starts loader 0. The nested loader reads the store off the
 * main thread, wraps each alias and certificate pair in a CertificateInfo, sorts the list and
 * caches it until reset. Results reach the adapter through onLoadFinished and showCertificates,
 * and text typed in the search view drives the adapter's filter. reloadCertificates restarts the
 * same loader to fetch fresh data.
 */
package com.talradex.worldsecure.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.keystore.CertificateInfo;
import com.talradex.worldsecure.logic.CertificateManager;
import com.talradex.worldsecure.logic.CertificateManager.CertificateSource;
import com.talradex.worldsecure.ui.adapter.TrustedCertificateAdapter;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A {@link ListFragment} to display a list of certificates.
 */
public class CertificateListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<List<CertificateInfo>>, SearchView.OnQueryTextListener
 {

    /**
     * Set only when the attached activity implements CertificateListener; otherwise it stays null
     * and list clicks do nothing.
     */
    private CertificateListener listener;

    /**
     * Created in onActivityCreated; showCertificates, onLoaderReset, onQueryTextChange and
     * onListItemClick all rely on it existing by the time they run.
     */
    private TrustedCertificateAdapter adapter;

    /**
     * The certificate source from which to load.
     */
    private CertificateSource certificateSource = CertificateSource.SYSTEM;

    /**
     * Reloads the dataset.
     */
    public void reloadCertificates() {
        // setListShown(false) swaps the list for the progress indicator; this is done only while
        // resumed, so a reload on a hidden fragment skips the indicator.
        if (isResumed()) {
            setListShown(false);
        }
        // restartLoader drops the current loader 0 and its cached list, so onCreateLoader builds a
        // new CertificateLoader with the current certificateSource and loads again.
        getLoaderManager().restartLoader(0, null, this);
    }
     /**
      * Call what ever is needed to actually display the dataset in a list view.
      */
     public void showCertificates(Loader<List<CertificateInfo>> loader, List<CertificateInfo> certificateInfos) {
         // A null list leaves the adapter empty, so the empty text appears.
         adapter.replaceAll(certificateInfos);
         // Animates the switch from progress to list only while visible; before resume the list
         // appears without animation.
         if (isResumed()) {
             setListShown(true);
         } else {
             setListShownNoAnimation(true);
         }
     }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the search item does not appear.
        setHasOptionsMenu(true);

        setEmptyText(getString(R.string.no_certificates));

        adapter = new TrustedCertificateAdapter(getActivity());
        setListAdapter(adapter);
        // The progress indicator shows until the first onLoadFinished.
        setListShown(false);

        Bundle args = getArguments();
        if (args != null) {
            // The SYSTEM default applies only when the fragment has no arguments at all. This must
            // run before initLoader, because onCreateLoader hands certificateSource to the new
            // loader.
            certificateSource = (CertificateSource) args.getSerializable("certificate_source");
        }

        // initLoader reuses an existing loader 0 if there is one, so its cached list is delivered
        // without a reload.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof CertificateListener) {
            listener = (CertificateListener) activity;
        }
    }

    @Override
    public Loader<List<CertificateInfo>> onCreateLoader(int id, Bundle args) {
        return new CertificateLoader(getActivity(), certificateSource);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(R.string.search);
        item.setIcon(android.R.drawable.ic_menu_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Each query change goes to onQueryTextChange on this fragment.
        SearchView searchView = new SearchView(getActivity());
        searchView.setOnQueryTextListener(this);
        item.setActionView(searchView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (listener != null) {
            // position indexes the adapter's current filtered items, so the certificate passed on
            // is the row that was tapped.
            listener.onCertificateSelected(adapter.getItem(position));
        }
    }

    @Override
    public void onLoadFinished(Loader<List<CertificateInfo>> loader, List<CertificateInfo> data) {
        showCertificates(loader, data);

    }

    @Override
    public void onLoaderReset(Loader<List<CertificateInfo>> loader) {
        // Clears the adapter so it holds no list from the loader being reset.
        adapter.replaceAll(null);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query becomes null; ArrayAdapter's filter treats a null or empty prefix as
        // "show every item".
        newText = TextUtils.isEmpty(newText) ? null : newText;
        adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing more, since the list was already filtered on each change.
        return true;
    }

    /**
     * A {@link Loader} to load certificates asynchronously.
     */
    public static class CertificateLoader extends AsyncTaskLoader<List<CertificateInfo>> {

        /**
         * The list of certificates. This is cached for future uses until the loader is reset.
         */
        private List<CertificateInfo> certificates;

        /**
         * The certificate source from which to load.
         */
        private final CertificateSource source;

        /**
         * Ctor.
         */
        public CertificateLoader(Context context, CertificateSource source) {
            super(context);
            this.source = source;
        }

        /**
         * Actually loads certificates from their respective store.
         */
        public List<CertificateInfo> loadCertificates() {
            Hashtable<String, X509Certificate> certs;
            // The certificates of the chosen source, keyed by alias.
            certs = CertificateManager.getInstance().getStore().getCertificates(source);

            List<CertificateInfo> result = new ArrayList<CertificateInfo>();
            for (Map.Entry<String, X509Certificate> entry : certs.entrySet()) {
                result.add(new CertificateInfo(entry.getKey(), entry.getValue()));
            }
            // Sorted by CertificateInfo's natural ordering, so the list order does not depend on
            // hash table order.
            Collections.sort(result);
            return result;
        }

        @Override
        public void deliverResult(List<CertificateInfo> certificates) {
            // Drops a result that arrives after the loader was reset.
            if (isReset()) {
                return;
            }
            // Cached so a later onStartLoading can deliver it again without reading the store.
            this.certificates = certificates;
            // A stopped loader keeps the result only in the cache; it is delivered once the loader
            // starts again.
            if (isStarted()) {
                super.deliverResult(certificates);
            }
        }

        @Override
        public List<CertificateInfo> loadInBackground() {
            return loadCertificates();
        }

        @Override
        protected void onReset() {
            // With the cache cleared, the next start runs a full background load.
            certificates = null;
        }

        @Override
        protected void onStartLoading() {
            // The first start has no cache and calls forceLoad; a later start, for example after a
            // configuration change, delivers the cached list at once.
            if (certificates != null) {
                deliverResult(certificates);
            } else {
                forceLoad();
            }
        }

    }

    /**
     * An interface to communicate to the containing activity.
     */
    public interface CertificateListener {

        /**
         * Called when a certificate has been selected.
         *
         * @param certificateInfo The certificate that has been selected.
         */
        void onCertificateSelected(CertificateInfo certificateInfo);
    }
}
