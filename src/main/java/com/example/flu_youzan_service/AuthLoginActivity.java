/*
 * Hosts an AuthFragment in the auth_ac container and gives it the first chance to consume back
 * presses, falling back to the default activity behaviour otherwise.
 */
package com.example.flu_youzan_service;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.jetbrains.annotations.Nullable;

public final class AuthLoginActivity extends AppCompatActivity {

    @Nullable
    public AuthFragment authFragment;

    @Override
    @Deprecated
    public void onBackPressed() {
        // The fragment consumes the press only by returning true; a missing fragment or a false
        // result lets the activity handle it.
        if (authFragment != null) {
            if (authFragment.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_login);
        authFragment = new AuthFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.auth_ac, authFragment).commitAllowingStateLoss();
    }
}
