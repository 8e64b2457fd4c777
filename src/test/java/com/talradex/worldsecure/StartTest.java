/*
 * Checks the app's first launch screen in two starting states, using Robolectric. In the first
 * state nothing about the tutorial has been saved. In the second, the "newtutdone" preference is
 * already set. start() builds MainActivity through its full setup. show() prints the texts the
 * launcher shows and returns the class name of the activity it started. texts() collects those
 * texts by walking the view tree depth first.
 */
package com.talradex.worldsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talradex.worldsecure.activities.MainActivity;
import com.talradex.worldsecure.activities.SignUpActivity;
import com.talradex.worldsecure.activities.TutorialActivity;
import com.talradex.worldsecure.state.WorldSecure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as a device would and prints what the launcher shows and which screen it opens
 * next. Also the README's start command: mvn -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * setup() runs the activity through create, start and resume, so anything the launcher starts
     * during those steps is recorded by its shadow.
     */
    static Activity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Collects texts in depth-first order. Each view's own visibility is tested, and empty texts
     * are dropped. The walk still descends into every child of a ViewGroup, whatever that group's
     * visibility.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Prints what the activity shows and the screen it starts next, which it returns.
     */
    static String show(Activity activity) {
        // getNextStartedActivity removes the intent it returns from the shadow's queue. Calling
        // show twice on one activity therefore reports "nothing" the second time unless something
        // else was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        String nextScreen = next == null ? "nothing" : next.getComponent().getClassName();
        System.out.println(activity.getClass().getSimpleName() + " shows " + texts(activity.getWindow().getDecorView())
                + "\nand starts next: " + nextScreen);
        return nextScreen;
    }

    @Test
    public void firstRunStartsTheTutorial() {
        assertEquals(TutorialActivity.class.getName(), show(start()));
    }

    @Test
    public void laterRunsShowTheVpnModesAndSignUpWithoutAnAccount() {
        // With "newtutdone" saved and no account signed in, the launcher goes straight to sign-up
        // instead of the tutorial.
        WorldSecure.getInstance().getPreferences().edit().putBoolean("newtutdone", true).commit();
        Activity launcher = start();
        assertEquals(SignUpActivity.class.getName(), show(launcher));
        // The four mode labels must be visible even though sign-up was started, so the launcher
        // keeps its own screen filled in.
        assertTrue(texts(launcher.getWindow().getDecorView()).containsAll(Arrays.asList("Off", "Open Wi-Fi", "All Wi-Fi", "Always")));
    }
}
