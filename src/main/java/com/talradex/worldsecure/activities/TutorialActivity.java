/*
 * Shows the tutorial fragment with a "get started" button. Pressing it records in the default
 * shared preferences that the tutorial is done, returns RESULT_OK to the caller and closes the
 * activity.
 */
package com.talradex.worldsecure.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.fragment.TutorialFragment;

public class TutorialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tut);
        final Button startButton = findViewById(R.id.get_started);
        TutorialFragment fragment = new TutorialFragment();
        // replace rather than add, so a recreation, which runs onCreate again, swaps out the
        // restored fragment instead of stacking a second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.tutorial_container, fragment).commit();
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // commit writes synchronously, so the flag is stored before the activity finishes
                // and the caller reads it.
                prefs.edit().putBoolean("newtutdone", true).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
