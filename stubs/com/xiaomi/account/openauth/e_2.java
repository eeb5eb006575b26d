// Stand-in for the Xiaomi account sign-in SDK (not served), under the names the app calls: the
// request builder (c app id, e redirect url, f scopes, d the activity class that shows the
// sign-in, g start from an activity). It signs no one in: a complete request is answered with a
// code made from the request; an incomplete one fails as the plugin expects.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class e_2 {
    private long appId;
    private String redirectUrl;
    private int[] scopes = new int[0];
    private Class<? extends Activity> authorizeActivity;

    public e_2 c(long appId) {
        this.appId = appId;
        return this;
    }

    public e_2 e(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public e_2 f(int[] scopes) {
        this.scopes = scopes;
        return this;
    }

    public e_2 d(Class<? extends Activity> authorizeActivity) {
        this.authorizeActivity = authorizeActivity;
        return this;
    }

    /** Starts the sign-in from the activity; the future gives its result. */
    public Future g(Activity activity) {
        if (activity != null && authorizeActivity != null) {
            activity.startActivity(new Intent(activity, authorizeActivity));
        }
        return new Future(activity, appId, redirectUrl, scopes);
    }

    /** The pending sign-in. */
    public static final class Future {
        private final Activity activity;
        private final long appId;
        private final String redirectUrl;
        private final int[] scopes;

        Future(Activity activity, long appId, String redirectUrl, int[] scopes) {
            this.activity = activity;
            this.appId = appId;
            this.redirectUrl = redirectUrl;
            this.scopes = scopes;
        }

        /** Waits for the sign-in to end and gives its result. */
        public Results a() throws XMAuthericationException, OperationCanceledException {
            if (appId <= 0 || redirectUrl == null || redirectUrl.isEmpty()) {
                throw new XMAuthericationException("invalid app id or redirect url");
            }
            if (activity == null) {
                throw new OperationCanceledException("no activity to sign in from");
            }
            String request = appId + " " + redirectUrl + " " + Arrays.toString(scopes);
            return new Results(UUID.nameUUIDFromBytes(request.getBytes(StandardCharsets.UTF_8)).toString());
        }
    }

    /** A finished sign-in; d() is its authorisation code. */
    public static final class Results {
        private final String code;

        Results(String code) {
            this.code = code;
        }

        public String d() {
            return code;
        }
    }
}
