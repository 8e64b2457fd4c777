/*
 * Base activity that keeps a QueuedHandler presenter across configuration changes by means of a
 * retained, UI-less StateFragment tagged "State". onCreate asks the subclass for a presenter and,
 * if one is returned, attaches the state fragment. If a retained fragment already exists, its
 * older presenter replaces the new one. The fragment switches the presenter to queueing on pause,
 * reattaches the activity and flushes on resume, and drops the activity on destroy.
 */
package com.talradex.worldsecure.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.talradex.worldsecure.util.QueuedHandler;

public class PresenterActivity extends AppCompatActivity {

    QueuedHandler presenter;

    /**
     * The default null means the activity has no presenter and no state fragment is attached.
     */
    protected QueuedHandler createPresenter() {
        return null;
    }

    protected QueuedHandler getPresenter() {
        return presenter;
    }

    // Retained fragment that keeps the presenter in step with the activity lifecycle
    public static final class StateFragment extends Fragment {

        public QueuedHandler presenter = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the fragment keeps it, and the presenter it holds, alive when the activity
            // is recreated.
            setRetainInstance(true);

            PresenterActivity activity = (PresenterActivity) getActivity();
            // Runs after the activity's onCreate has set its presenter; a retained fragment is not
            // created again on recreation, so it keeps the first presenter.
            presenter = activity.getPresenter();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (presenter != null) {
                // Drops the presenter's activity reference once the fragment is finally destroyed.
                presenter.setActivity(null);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (presenter != null) {
                presenter.startQueueing();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (presenter != null) {
                // The activity is set again on each resume because a recreated activity is a new
                // instance; queued work is then flushed to it.
                presenter.setActivity(getActivity());
                presenter.flushQueue();
            }
        }
    }

    void attachStateFragment() {
        Fragment pfrag = new StateFragment();
        final FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the retained fragment is back, and its presenter carries on.
        StateFragment retained = (StateFragment) fm.findFragmentByTag("State");
        // Reusing the retained presenter discards the one just made by createPresenter and leaves
        // the new StateFragment unused.
        if (retained != null) {
            presenter = retained.presenter;
            return;
        }
        final FragmentTransaction ft = fm.beginTransaction();
        ft.add(pfrag, "State");
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createPresenter();
        if (presenter != null) {
            attachStateFragment();
        }
    }


}
