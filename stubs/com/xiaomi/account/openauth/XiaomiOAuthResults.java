// Stand-in for the Xiaomi account sign-in SDK (not served): a finished sign-in.
package com.xiaomi.account.openauth;

public class XiaomiOAuthResults {
    private final String code;

    XiaomiOAuthResults(String code) {
        this.code = code;
    }

    /** The authorisation code. */
    public String getCode() {
        return code;
    }
}
