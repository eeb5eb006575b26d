package com.example.mi_oauth_kit

import android.app.Activity
import android.os.Bundle

/**
 * The screen the Xiaomi sign-in request opens. The sign-in stand-in answers the request itself,
 * so the screen closes as soon as it is shown.
 */
class CustomizedAuthorizedActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
