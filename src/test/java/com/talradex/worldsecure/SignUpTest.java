/*
 * Drives SignUpActivity and its fragments against Host.server. start() sets a UK SIM and builds
 * the activity, open() also advances the clock by 1.5 s, and the helpers fill the number field,
 * click submit and read what the window shows. A request-queue listener records which requests
 * were queued and which finished, so a test can wait until every sent request is answered or until
 * a given path is requested. Tests cover the calling-code prefill, refused numbers, code
 * verification and resending, wrong codes, going back, configuration from a stored TMSI,
 * recreation, and answers that arrive after the user has left.
 */
package com.talradex.worldsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.talradex.worldsecure.activities.SignUpActivity;
import com.talradex.worldsecure.fragment.SignUpFragment;
import com.talradex.worldsecure.state.WorldSecure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sign-up, code verification and auto-configuration through SignUpActivity and its fragments,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    static final String NUMBER = "+447400123456";
    final WorldSecure app = WorldSecure.getInstance();
    final List<Request<?>> sent = new CopyOnWriteArrayList<>();
    final List<Request<?>> answered = new CopyOnWriteArrayList<>();
    ActivityController<SignUpActivity> controller;
    SignUpActivity activity;

    @Before
    public void watchQueue() {
        app.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.add(request);
        });
    }

    /** Opens the sign-up screen (SIM in the UK). */
    void start() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        activity = controller.get();
    }

    /** Opens the sign-up screen and lets the auto-configuration poll pass. */
    void open() {
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** Runs the main looper task by task until one more request to the path is sent, whose answer is then still to come. */
    void runUntilSent(String path) throws InterruptedException {
        // Counts only requests whose URL contains the path; running one task at a time stops the
        // loop as soon as the new request is queued, before its answer can be handled.
        long before = sent.stream().filter(request -> request.getUrl().contains(path)).count();
        while (sent.stream().filter(request -> request.getUrl().contains(path)).count() == before) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
    }

    /** The user leaves the shown screen before the answers to what it sent arrive; then they arrive. */
    void leaveBeforeTheAnswers() {
        // commitNow removes the fragment before returning, so it is already gone when answers
        // arrive; the wait then lasts until the finished count equals the sent count.
        activity.getSupportFragmentManager().beginTransaction().remove(shown()).commitNow();
        Host.await(() -> answered.size() == sent.size());
    }

    TextView view(int id) {
        return activity.findViewById(id);
    }

    void submit(String text) {
        view(R.id.mobile_number).setText(text);
        view(R.id.submit).performClick();
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    boolean shows(int text) {
        // Searches every text under the activity's decor view, so text shown by any fragment
        // counts.
        return StartTest.texts(activity.getWindow().getDecorView()).contains(activity.getString(text));
    }

    /** Signs the number up on the sign-up screen and waits for the verify screen. */
    void signUp() {
        submit("0044 7400 123456");
        Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag("verify_token") != null);
    }

    @Test
    public void signUpPrefillsTheCallingCodeAndSendsTheNumberWithTheDeviceKey() {
        open();
        // The SIM country "gb" set in start() gives the prefilled calling code.
        assertEquals("+44", view(R.id.mobile_number).getText().toString().trim());
        signUp();
        // The entered "0044 7400 123456" is stored formatted under Personalcode, while the active
        // token is the compact form NUMBER.
        assertEquals("+44 7400 123456", app.getStateHolder().getString("Personalcode", null));
        assertEquals(NUMBER, app.getActiveToken());
        assertNotNull(Host.server.getIssuedCode(NUMBER));
        // The first request's URL carries the device key as the imsi parameter, with another
        // parameter after it.
        assertTrue(sent.get(0).getUrl().contains("imsi=" + app.getActiveKey() + "&"));
    }

    @Test
    public void anInvalidNumberIsRefusedAndNothingIsSent() {
        open();
        // The screen refuses "+44 7700", shows the invalid-number error, sends nothing and stores
        // no token.
        submit("+44 7700");
        assertEquals(View.VISIBLE, view(R.id.error_message).getVisibility());
        assertEquals(activity.getString(R.string.sign_up_error_invalid_number), view(R.id.error_message).getText().toString());
        assertTrue(sent.isEmpty());
        assertEquals("", app.getActiveToken());
    }

    @Test
    public void theCodeSentBySmsSignsTheDeviceIn() {
        open();
        signUp();
        String first = Host.server.getIssuedCode(NUMBER);
        // Asking again makes the server issue a new code; the old one is kept in first, so the
        // test can wait for the change.
        view(R.id.re_request_activation_code).performClick();
        Host.await(() -> !first.equals(Host.server.getIssuedCode(NUMBER)));
        view(R.id.activation_code).setText(Host.server.getIssuedCode(NUMBER));
        view(R.id.submit).performClick();
        Host.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(app.getTmsi().isEmpty());
        assertEquals("hlr-eu-1", app.getHlr());
        assertEquals("London", app.findSelectedProfile().getTitle());
    }

    @Test
    public void aWrongCodeIsRefusedAndEndsSignUp() {
        open();
        signUp();
        // A leading "0" makes the code differ from the issued one.
        view(R.id.activation_code).setText("0" + Host.server.getIssuedCode(NUMBER));
        view(R.id.submit).performClick();
        Host.await(activity::isFinishing);
        assertTrue(shows(R.string.sign_up_error_verify_token));
        assertEquals("", app.getTmsi());
        // A wrong code ends the screen with the verify-token error shown, no TMSI stored and a
        // result other than RESULT_OK.
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theVerifyScreenGoesBackToChangeTheNumberAndHidesEmail() {
        open();
        signUp();
        // The verify screen hides the email-code field, and going back restores the formatted
        // number in the number field.
        assertEquals(View.GONE, view(R.id.email_code).getVisibility());
        view(R.id.change_mobile_number).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof SignUpFragment);
        assertEquals("+44 7400 123456", view(R.id.mobile_number).getText().toString());
    }

    @Test
    public void anAccountWithATmsiIsConfiguredWithoutANumber() {
        Host.signIn(NUMBER);
        // The account keeps its TMSI but loses its profiles, so opening the screen must fetch all
        // three again without a number, and the screen finishes with result code 101.
        app.getProfiles().clear();
        open();
        Host.await(activity::isFinishing);
        assertEquals(101, shadowOf(activity).getResultCode());
        assertEquals(3, app.getProfiles().size());
    }

    @Test
    public void anUnknownTmsiIsClearedAndAutoConfigurationReportsIt() {
        // With an ID the server does not know, the screen clears it, shows the auto-configure
        // error and stays open.
        app.setPersonalId("12345");
        open();
        Host.await(() -> app.getActiveId().isEmpty());
        assertTrue(shows(R.string.auto_configure_error));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void turningTheSignUpScreenKeepsOneSignUpForm() {
        start();
        // After recreation, only one SignUpFragment may exist, not a new one on top of the
        // restored one.
        activity = controller.recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SignUpFragment).count());
    }

    @Test
    public void answersArrivingAfterTheUserLeftChangeNothingOnScreen() throws InterruptedException {
        open();
        submit("0044 7400 123456");
        leaveBeforeTheAnswers();
        // Leaving before the sign-up answer means the verify fragment is never added once the
        // answer comes.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("verify_token"));

        open();
        signUp();
        view(R.id.activation_code).setText(Host.server.getIssuedCode(NUMBER));
        view(R.id.submit).performClick();
        // Leaves right after the request to /api/v2/devices.xml is sent; the TMSI is still stored,
        // but the activity does not finish.
        runUntilSent("/api/v2/devices.xml");
        leaveBeforeTheAnswers();
        assertFalse(app.getTmsi().isEmpty());
        assertFalse(activity.isFinishing());

        app.getProfiles().clear();
        // Opens with a stored TMSI and no profiles; that same request goes out by itself, and
        // after leaving, the profiles still arrive while the activity stays open.
        start();
        runUntilSent("/api/v2/devices.xml");
        leaveBeforeTheAnswers();
        assertEquals(3, app.getProfiles().size());
        assertFalse(activity.isFinishing());
    }
}
