/*
 * Drives the tutorial that the launcher starts, and checks the legal screen. tutorial() starts the
 * launcher and takes the intent it started. It builds TutorialActivity from that intent and lets a
 * caller-supplied action end it. It then feeds the tutorial's result code back to the launcher.
 * The tests then check two things: what the launcher starts next, and whether the "newtutdone"
 * flag was saved. The legal test opens each document in turn and backs out of it. This proves each
 * document sits on top of the legal screen and does not replace it.
 */
package com.talradex.worldsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talradex.worldsecure.activities.LegalActivity;
import com.talradex.worldsecure.activities.SignUpActivity;
import com.talradex.worldsecure.activities.TutorialActivity;
import com.talradex.worldsecure.fragment.LicenceContentFragment;
import com.talradex.worldsecure.fragment.TutorialFragment;
import com.talradex.worldsecure.state.WorldSecure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TutorialLegalTest {

    /** Starts the launcher, runs its tutorial through leave, and hands the tutorial's result back. */
    private static Intent tutorial(java.util.function.Consumer<TutorialActivity> leave) {
        Activity main = StartTest.start();
        // This intent is the launcher's request for the tutorial. Reading it here also takes it
        // off the queue, so the read at the end sees only what the launcher starts after the
        // result.
        Intent request = shadowOf(main).getNextStartedActivity();
        // Building the tutorial from the launcher's own intent gives it the same extras it would
        // get on a device.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, request).setup().get();
        leave.accept(tutorial);
        assertTrue(tutorial.isFinishing());
        // The result is handed back with no data intent; only the code that the tutorial set
        // decides the launcher's next step.
        shadowOf(main).receiveResult(request, shadowOf(tutorial).getResultCode(), null);
        // Returns null when the launcher starts nothing after the result, which is what the
        // back-press test relies on.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tutorialShowsSixPagesAndGetStartedLeadsToSignUp() {
        // Each row holds a page's title string, description string and image drawable. Rows are in
        // pager order, so pages[i] describes the page at index i.
        int[][] pages = {
                {R.string.tutorial_title_intro, R.string.tutorial_description_intro, R.drawable.intro},
                {R.string.tutorial_title_1, R.string.tutorial_description_1, R.drawable.vpn},
                {R.string.tutorial_title_2, R.string.tutorial_description_2, R.drawable.vpnoh},
                {R.string.tutorial_title_local_number, R.string.tutorial_description_local_number, R.drawable.vpnillustration},
                {R.string.tutorial_title_google_play, R.string.tutorial_description_google_play, R.drawable.it},
                {R.string.tutorial_title_outro, R.string.tutorial_description_outro, R.drawable.ws_title}};
        Intent next = tutorial(t -> {
            ViewPager pager = t.findViewById(R.id.view_pager);
            View getStarted = t.findViewById(R.id.get_started);
            assertEquals(6, pager.getAdapter().getCount());
            // Page 5 is visited first and then revisited at the end. This checks that the
            // get-started button turns visible on the last page and hides again on page 0.
            for (int i : new int[]{5, 0, 1, 2, 3, 4, 5}) {
                pager.setCurrentItem(i, false);
                // Fragment views in the pager are created through the main looper, so it must run
                // before the page's view is read.
                shadowOf(Looper.getMainLooper()).idle();
                View page = ((TutorialFragment.TutorialAdapter) pager.getAdapter()).getItem(i).getView();
                assertEquals(t.getString(pages[i][0]), ((TextView) page.findViewById(R.id.title)).getText().toString());
                assertEquals(t.getString(pages[i][1]), ((TextView) page.findViewById(R.id.description)).getText().toString());
                ImageView image = page.findViewById(R.id.image);
                assertEquals(pages[i][2], shadowOf(image.getDrawable()).getCreatedFromResId());
                // The dot indicator keeps its position in a field named currentPage, read
                // reflectively; it must follow the pager index.
                assertEquals(i, (int) ReflectionHelpers.getField(t.findViewById(R.id.dot_pager), "currentPage"));
                assertEquals(i == 5 ? View.VISIBLE : View.INVISIBLE, getStarted.getVisibility());
            }
            getStarted.performClick();
            // RESULT_OK from get-started is what makes the launcher save "newtutdone" and start
            // sign-up, as the two asserts after the tutorial check.
            assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        });
        assertTrue(WorldSecure.getInstance().getPreferences().getBoolean("newtutdone", false));
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void leavingTheTutorialByBackLeavesItUnfinished() {
        // Back ends the tutorial without get-started. The launcher then starts nothing and the
        // flag stays unset.
        assertNull(tutorial(Activity::onBackPressed));
        assertFalse(WorldSecure.getInstance().getPreferences().getBoolean("newtutdone", false));
    }

    @Test
    public void legalShowsTheVersionAndEachDocument() {
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        assertEquals("Version 1.0 (1)", ((TextView) legal.findViewById(R.id.release_number)).getText().toString());
        // rows and documents are parallel arrays: clicking rows[i] must show the text "World
        // Secure " + documents[i] + ".\n".
        int[] rows = {R.id.copyright_notice, R.id.terms_and_software_license, R.id.privacy_policy, R.id.fair_play_policy};
        String[] documents = {"copyright notice", "terms and software licence", "privacy policy", "fair play policy"};
        for (int i = 0; i < rows.length; i++) {
            legal.findViewById(rows[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            LicenceContentFragment shown = (LicenceContentFragment) legal.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals("World Secure " + documents[i] + ".\n", ((TextView) shown.getView()).getText().toString());
            // Back pops the document fragment off the container. The asserts below require that it
            // does not finish the legal screen, so the next row can be tapped.
            legal.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(legal.getSupportFragmentManager().findFragmentById(R.id.container));
            assertFalse(legal.isFinishing());
        }
    }
}
