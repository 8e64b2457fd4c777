/*
 * Installs certificates through VpnProfile.installCertificate, using PEM text read from test
 * resources. It opens the certificates screen through MainActivity's menu and reads each list row
 * as its view texts joined by slashes. The tests check the sorted list, the search filter and the
 * empty view shown when nothing valid was installed. Separately, they check that
 * RemediationInstructionAdapter rows show a title and a description and can be emptied.
 */
package com.talradex.worldsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.talradex.worldsecure.activities.CertificatesActivity;
import com.talradex.worldsecure.activities.MainActivity;
import com.talradex.worldsecure.core.VpnProfile;
import com.talradex.worldsecure.logic.CertificateManager;
import com.talradex.worldsecure.logic.remediation.RemediationInstruction;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.ui.adapter.RemediationInstructionAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * The certificates of the VPN profiles, installed at sign-in and listed on the certificates screen
 * opened from the launcher's menu; and the rows of remediation instructions.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {

    @Before
    public void freshProcess() {
        // CertificateManager is a process-wide singleton; each test is a fresh start of the app.
        CertificateManager.getInstance().reload();
    }

    private static void install(String pem) {
        // Only the PEM text varies between calls, so the tests control exactly what gets
        // installed.
        new VpnProfile("Extra", "extra.vpn.example.net", "", "", "extra-id", pem).installCertificate();
    }

    private static String pem(String name) {
        InputStream in = CertificatesTest.class.getResourceAsStream("/certs/" + name + ".pem");
        // The "\\A" delimiter makes next() return the whole resource as one token; an empty
        // resource would make next() throw.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Opens the certificates screen from the launcher's menu and waits for its list. */
    private static ListFragment openCertificates() {
        // Stores newtutdone before the launcher is built, so the launcher starts with that flag
        // already set.
        WorldSecure.getInstance().getPreferences().edit().putBoolean("newtutdone", true).commit();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards the activity the launcher started during setup, so the next one read is the one
        // the menu click starts.
        shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).clickMenuItem(R.id.menu_certificates);
        // Builds the certificates screen from the exact intent the menu click started.
        Activity screen = Robolectric.buildActivity(CertificatesActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListFragment list = (ListFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        // Host.await runs the main looper until either the list or its empty view is on screen.
        Host.await(() -> list.getListView().isShown() || list.getListView().getEmptyView().isShown());
        return list;
    }

    /** The search field the certificates screen puts in its action bar. */
    private static SearchView find(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        // Depth-first search: the condition ends the loop at once for any view that is not a
        // ViewGroup, the first SearchView in child order wins, and null comes back when there is
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row gets a fresh FrameLayout parent and no recycled view, and its texts are
            // joined with "/", for example "Acme Trust/Acme Root".
            rows.add(String.join("/", StartTest.texts(adapter.getView(i, null, new FrameLayout(WorldSecure.getInstance())))));
        }
        return rows;
    }

    @Test
    public void signInInstallsTheProfileCertificatesWhichTheScreenListsSortedAndFilters() {
        Host.signIn("+447700900123");
        install(pem("backup"));
        install(pem("acme"));
        ListFragment list = openCertificates();
        // Three rows, ordered by their first text and then their second; the row not installed
        // here comes from sign-in.
        assertEquals(Arrays.asList("Acme Trust/Acme Root", "World Secure Network/Backup CA",
                "World Secure Network/World Secure Root CA"), rows(list.getListAdapter()));

        // Sets the query without submitting; the filtered count is then awaited instead of read at
        // once.
        find(list.getActivity().getWindow().getDecorView()).setQuery("acme", false);
        Host.await(() -> list.getListAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("Acme Trust/Acme Root"), rows(list.getListAdapter()));
    }

    @Test
    public void profilesWithoutOrWithAMalformedCertificateInstallNothing() {
        install("");
        // Every "M" becomes "%", which is not a Base64 character, so the second PEM is malformed.
        install(pem("acme").replace("M", "%"));
        ListFragment list = openCertificates();
        TextView empty = (TextView) list.getListView().getEmptyView();
        assertTrue(empty.isShown());
        assertEquals("No certificates", empty.getText().toString());
    }

    @Test
    public void remediationRowsShowTitleAndDescriptionAndNullEmptiesThem() {
        RemediationInstructionAdapter adapter = new RemediationInstructionAdapter(WorldSecure.getInstance());
        adapter.replaceAll(Arrays.asList(new RemediationInstruction("Update", "Install the latest system update"),
                new RemediationInstruction("Screen lock", "Set a PIN")));
        assertEquals(Arrays.asList("Update/Install the latest system update", "Screen lock/Set a PIN"), rows(adapter));
        // Passing null empties the adapter rather than throwing.
        adapter.replaceAll(null);
        assertEquals(0, adapter.getCount());
    }
}
