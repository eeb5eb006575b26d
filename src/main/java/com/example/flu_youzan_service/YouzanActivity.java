/*
 * Hosts a YouzanFragment in the placeholder container, passing it the launching intent's extras as
 * arguments. The fragment gets the first chance to consume back presses before the default
 * activity handling.
 */
package com.example.flu_youzan_service;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.jetbrains.annotations.Nullable;

public final class YouzanActivity extends AppCompatActivity {

    @Nullable
    public YouzanFragment youzanFragment;

    @Override
    @Deprecated
    public void onBackPressed() {
        if (youzanFragment != null) {
            if (youzanFragment.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youzan);
        youzanFragment = new YouzanFragment();
        // Arguments are set before the commit so the fragment can read them once attached.
        youzanFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.placeholder, youzanFragment).commitAllowingStateLoss();
    }
}
