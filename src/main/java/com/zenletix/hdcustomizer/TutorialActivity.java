package com.zenletix.hdcustomizer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The connection tutorial, shown on the connection screen until it is finished once.
 */
public class TutorialActivity extends app.nordenix.TutorialActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pages are shown in the order they are added.
        addPage(R.layout.tutorial_connect);
        addPage(R.layout.tutorial_select);
        addPage(R.layout.tutorial_continue);
    }

    @Override
    public void onTutorialFinished() {
        // The tools tab's reset sets it back to true.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // This key must match the one the connection screen reads. apply saves in the background
        // and does not block.
        editor.putBoolean("connectionTutorialEnabled", false);
        editor.apply();
    }
}
