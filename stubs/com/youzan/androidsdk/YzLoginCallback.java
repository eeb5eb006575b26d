// Stand-in for the Youzan shop SDK: the answer to YouzanSDK.yzlogin.
package com.youzan.androidsdk;

public interface YzLoginCallback {
    void onSuccess(YouzanToken token);

    void onFail(String message, int code);
}
