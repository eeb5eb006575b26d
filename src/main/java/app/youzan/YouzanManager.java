/*
 * Holds Youzan SDK state in static fields behind the INSTANCE singleton: the MethodChannel set by
 * the plugin, the service model stored when a shop page opens and read back at login, and the
 * notice model that each notice method fills before sending. init registers onInitResult, which
 * moves to the main looper and reports "securityCheck" with a state map. Notices go out as
 * "yzNotice" carrying the notice model's map, and each send is silently skipped while the channel
 * is null, so setChannel must run first.
 */
package app.youzan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.flu_youzan_service.YouzanActivity;
import com.example.flu_youzan_service.model.OTYZNoticeType;
import com.youzan.androidsdk.InitConfig;
import com.youzan.androidsdk.YouzanSDK;
import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdk.model.goods.GoodsShareModel;
import com.youzan.androidsdkx5.YouZanSDKX5Adapter;
import com.youzan.androidsdkx5.YouzanBrowser;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import app.youzan.model.YouzanNoticeModel;
import app.youzan.model.YouzanServiceModel;

public final class YouzanManager {

    /**
     * 初始化结果回调
     *
     */
    public static final void onInitResult(boolean state ,String msg){


        // The post moves the channel call onto the main thread, where Flutter requires platform
        // channel calls; the log below runs at once on the calling thread, so it prints before the
        // posted notice is sent.
        new Handler(Looper.getMainLooper()).post(() -> {
            onSecurityCheckResult(state);
        });
        Log.d(TAG, "initCallBack: 初始化完成" + state  + ", msg" + msg);

    }

    /**
     * 安全校验结果回调
     */
    public static final void onSecurityCheckResult(boolean state){

        YouzanManager.INSTANCE.notifySecurityCheck(state);

    }

    /**
     * Matches the "url" extra key that openShopDetail writes as a literal.
     */
    public static final  String KEY_URL = "url";

    /**
     * Null until setChannel runs; until then notifyFlutter, notifySecurityCheck and exitShop send
     * nothing.
     */
    public static MethodChannel channel;
    // 所有参数取默认值
    public static YouzanServiceModel youzanModel = new YouzanServiceModel();
    // 前两个参数取默认值
    public static YouzanNoticeModel noticeModel = new YouzanNoticeModel();


    public final YouzanServiceModel getYouzanModel() {
        return youzanModel;
    }

    public final YouzanNoticeModel getNoticeModel() {
        return noticeModel;
    }

    public final String getTag() {
        return TAG;
    }

    public final static String  TAG ="Youzan_TAG" ;

    private YouzanManager(){}

    public final  void setChannel(MethodChannel channel) {
        Intrinsics.checkNotNullParameter(channel, "methodChannel");
        YouzanManager.channel  = channel;
    }

/**
 * 初始化有赞SDK
 */
    public final void init(Context context , String clientId, String appKey , String scheme){
        InitConfig  config =  InitConfig.builder()
                .clientId(clientId)
                .appkey(appKey)
                .adapter(new YouZanSDKX5Adapter())
                .initCallBack((state , msg) -> {
                    onInitResult( state,  msg);
                })//初始化回调
                .logCallback(new EmptyLogCallback())
                .advanceHideX5Loading(false)
                .build();

      // The outcome arrives later through initCallBack, not from this call.
      YouzanSDK.init(context,config);
    }

    /**
     * 登录有赞
     */
    public final void login(Activity activity ,YouzanBrowser web, kotlin.jvm.functions.Function1<? super YouzanToken, Unit> yzLoginCallback) {

            // Credentials come from the shared model last stored by openShopDetail; the gender is
            // sent as a string.
            YouzanSDK.yzlogin(YouzanManager.INSTANCE.getYouzanModel().getOpenUserId(),
                    YouzanManager.INSTANCE.getYouzanModel().getAvatar(),
                    YouzanManager.INSTANCE.getYouzanModel().getExtra(),
                    YouzanManager.INSTANCE.getYouzanModel().getNickName(),
                    String.valueOf(YouzanManager.INSTANCE.getYouzanModel().getGender()),
                    new LoginCallback(yzLoginCallback,activity,web));

    }

/**
 *  退出登录
 */
public final void logout(Context context) {
    YouzanSDK.userLogout(context);

}

    public final void sendOrderNotice(boolean payResult) {
        // Stops only if the user is not authorised and payment failed; otherwise auth is set true,
        // even after a failed payment.
        if (!YouzanManager.INSTANCE.getYouzanModel().isAuth() && !payResult) {
            return;
        } else {
            YouzanManager.INSTANCE.getYouzanModel().setAuth(true);
            // With auth false and pay false, nothing is sent; with auth false and pay true, auth
            // is set and AUTH_SUCCEED is sent; with auth true and pay false, AUTH_FAILED is sent.
            // The info field keeps whatever the previous notice set.
            YouzanManager.INSTANCE.getNoticeModel().setType(payResult ? OTYZNoticeType.AUTH_SUCCEED : OTYZNoticeType.AUTH_FAILED);
            YouzanManager.INSTANCE.notifyFlutter();
            return;
        }
    }

    public final void sendLoginNotice(boolean isSuccess) {
        // LoginCallback sends LOGIN_SUCCESS for its own success notice.
        YouzanManager.INSTANCE.getNoticeModel().setType(isSuccess ? OTYZNoticeType.ACCOUNT_CANCELLATION_SUCCEED : OTYZNoticeType.ACCOUNT_CANCELLATION_FAILED);
        YouzanManager.INSTANCE.notifyFlutter();
    }


    public final void notifyFlutter() {
        if (channel != null) {
            // Sends the shared model as it stands, so callers set type and info before calling.
            channel.invokeMethod("yzNotice", YouzanManager.INSTANCE.getNoticeModel().toMap());
        }



    }

    public final void notifySecurityCheck(boolean state){
    if (channel != null) {
        channel.invokeMethod("securityCheck", MapsKt.mapOf(TuplesKt.to("state", Boolean.valueOf(state))));
    }
}


/**
 * 打开店铺详情页
 *
 */
    public final  void openShopDetail(Context context , YouzanServiceModel youzanModel) {
    // Logging out first means each shop opening starts without the previous user's SDK session;
    // login later reads the model stored on the next line.
    YouzanManager.INSTANCE.logout(context);
    YouzanManager.youzanModel = youzanModel;
    Intent intent = new Intent(context, YouzanActivity.class);
    // The plugin passes its application context, and starting an activity from a non-activity
    // context requires FLAG_ACTIVITY_NEW_TASK.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("url", YouzanManager.youzanModel.getLoadUrl());
    context.startActivity(intent);
}

    public final void setYouzanModel(YouzanServiceModel youzanModel) {
        // Writes the static field, so the change is seen through every reference to the manager.
        this.youzanModel  = youzanModel;
    }

    public final void setNoticeModel(YouzanNoticeModel youzanNoticeModel) {
        this.noticeModel  = youzanNoticeModel;
    }

    /**
     * Share notices carry the load url, the same value opened as the page url.
     */
    public final  void sendShareNotice() {
        YouzanManager.INSTANCE.getNoticeModel().setType(OTYZNoticeType.SHARE_NATIVE);
        YouzanManager.INSTANCE.getNoticeModel().setInfo(YouzanManager.INSTANCE.getYouzanModel().getLoadUrl());
        YouzanManager.INSTANCE.notifyFlutter();
    }
    public final void shareGoods(GoodsShareModel data){
        YouzanManager.INSTANCE.getNoticeModel().setType(OTYZNoticeType.SHARE);
        YouzanManager.INSTANCE.getNoticeModel().setInfo(data.toJson());
        notifyFlutter();
    }

    public final void exitShop()
    {
        if (channel != null) {
            // Sent with null arguments, so Dart receives only the method name.
            channel.invokeMethod("exitYZShop", null);
        }
    }

    /**
     * Created during class initialization after the model fields; the private constructor touches
     * no state, so this declaration order has no effect on them.
     */
    public static final YouzanManager INSTANCE = new YouzanManager();

}
