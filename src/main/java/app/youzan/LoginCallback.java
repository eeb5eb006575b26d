/*
 * Adapts an SDK login result for the plugin. On success it first runs the caller's function with
 * the token, then records LOGIN_SUCCESS and the open id in YouzanManager's shared notice model and
 * sends that model to Flutter on the activity's UI thread. On failure it asks the browser to sync
 * and logs the message.
 */
package app.youzan;

import android.app.Activity;
import android.util.Log;

import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdk.YzLoginCallback;
import com.youzan.androidsdkx5.YouzanBrowser;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import com.example.flu_youzan_service.model.OTYZNoticeType;

/**
 * 登录回调
 */
public final class LoginCallback implements YzLoginCallback {

    public final Function1<YouzanToken, Unit> yzLoginCallback;

    public final Activity activity;

    public final YouzanBrowser browser;



    public LoginCallback(Function1<? super YouzanToken, Unit> yzLoginCallback , Activity activity  , YouzanBrowser browser) {
        // Narrowing the "? super" wildcard works because this class only invokes the function with
        // a YouzanToken.
        this.yzLoginCallback  = (Function1<YouzanToken, Unit>) yzLoginCallback;
        this.activity = activity;
        this.browser = browser;
    }

    public static final void notifyFlutter(){
        YouzanManager.INSTANCE.notifyFlutter();
    }

    /**
     * 登录成功的返回信息
     */
    @Override
    public void onSuccess(YouzanToken youZanUserInfo) {

        Intrinsics.checkNotNullParameter(youZanUserInfo , "youzanToken");

        yzLoginCallback.invoke(youZanUserInfo);

        YouzanManager.INSTANCE.getNoticeModel().setType(OTYZNoticeType.LOGIN_SUCCESS);
        YouzanManager.INSTANCE.getNoticeModel().setInfo(youZanUserInfo.getYzOpenId());


        // With no activity, Flutter is not notified, though the model already holds LOGIN_SUCCESS and
        // the open id.
        if (activity != null ){
            // notifyFlutter reads the shared notice model when it runs, so a notice set elsewhere
            // before the UI thread reaches it is what Flutter receives.
            activity.runOnUiThread(() -> notifyFlutter());
        }
        Log.d(YouzanManager.INSTANCE.getTag(), "登录成功 openID:" + youZanUserInfo.getYzOpenId());

    }

    @Override
    public void onFail(String s, int i) {
        if (browser != null){
            browser.syncNot();
        }
        Log.d(YouzanManager.INSTANCE.getTag(), "登录失败onFail: " + s);

    }


}
