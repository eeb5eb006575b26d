// Stand-in for the Youzan shop SDK: a signed-in shop user's session.
package com.youzan.androidsdk;

public final class YouzanToken {
    private final String yzOpenId;
    private final String accessToken;

    public YouzanToken(String yzOpenId, String accessToken) {
        this.yzOpenId = yzOpenId;
        this.accessToken = accessToken;
    }

    public String getYzOpenId() {
        return yzOpenId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
