/*
 * Base for the sign-up screens: it creates a Handler in onCreate, keeps an activation code that
 * starts empty, and offers a helper that shows or hides the keyboard.
 */
package com.talradex.worldsecure.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class BaseFragment extends Fragment {

    protected enum SignUpMode {New, Change}

    protected Handler handler;
    protected String activationCode = "";

    /**
     * Always sets the window to keep the keyboard visible; only show set to false also hides it.
     * Needs an attached activity, because getActivity() is used directly.
     */
    protected void updateKeyboard(boolean show, View view) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!show)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.getRootView().requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
