// Stand-in for the Youzan shop SDK (not served): a shop and sign-in service, kept plain. init is
// ready when a client id and an app key are given; yzlogin signs in the user the app passes;
// sync keeps the session so the login state can be read back; userLogout ends it.
package com.youzan.androidsdk;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class YouzanSDK {
    private static InitConfig config;
    private static boolean ready;
    private static YouzanToken token;

    private YouzanSDK() {}

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        ready = notEmpty(initConfig.clientId) && notEmpty(initConfig.appKey);
        log("init", ready ? "ready" : "client id or app key missing");
        if (initConfig.initCallBack != null) {
            initConfig.initCallBack.readyCallBack(ready, ready ? "ok" : "client id or app key missing");
        }
    }

    public static boolean isReady() {
        return ready;
    }

    /** Signs the app's user in to the shop; the shop knows them by an id made from the shop and the user. */
    public static void yzlogin(String openUserId, String avatar, String extra, String nickName, String gender,
                               YzLoginCallback callback) {
        if (!ready) {
            callback.onFail("sdk not ready", -1);
        } else if (!notEmpty(openUserId)) {
            callback.onFail("no user to sign in", 1);
        } else {
            String yzOpenId = UUID.nameUUIDFromBytes((config.clientId + "/" + openUserId)
                    .getBytes(StandardCharsets.UTF_8)).toString();
            log("login", yzOpenId);
            callback.onSuccess(new YouzanToken(yzOpenId, UUID.randomUUID().toString()));
        }
    }

    public static void sync(Context context, YouzanToken youzanToken) {
        token = youzanToken;
    }

    public static void userLogout(Context context) {
        token = null;
    }

    /** The session last synced, null when signed out. */
    public static YouzanToken syncedToken() {
        return token;
    }

    private static boolean notEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    private static void log(String eventType, String message) {
        if (config != null && config.logCallback != null) {
            config.logCallback.onLog(eventType, message);
        }
    }
}
