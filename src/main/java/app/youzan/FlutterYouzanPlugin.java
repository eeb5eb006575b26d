/*
 * Bridges Dart calls on the "flu_youzan_service" MethodChannel to YouzanManager and the Youzan
 * SDK. onAttachedToEngine must run first. It creates the channel, makes this object its handler,
 * hands the same channel to YouzanManager for native-to-Dart notices, and stores the application
 * context that init, shop opening and logout need. onMethodCall then routes each call by method
 * name and replies through the result.
 */
package app.youzan;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.youzan.androidsdk.YouzanSDK;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import app.youzan.model.YouzanServiceModel;

public final class FlutterYouzanPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public MethodChannel channel;
    public Context context;

    public void onAttachedToEngine(@NotNull FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flu_youzan_service");
        channel.setMethodCallHandler(this);
        // YouzanManager keeps this channel in a static field, so its notices go to the most
        // recently attached engine.
        YouzanManager.INSTANCE.setChannel(this.channel);
        Context applicationContext = flutterPluginBinding.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.context = applicationContext;
    }

    public void onDetachedFromEngine(@NotNull FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        // Only the handler is cleared; the channel reference held by YouzanManager stays set.
        channel.setMethodCallHandler(null);
    }

    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");

        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }

        String clientId;
        Context app;
        // Switches on hashCode, then confirms with equals, because different strings can share a
        // hash. The cases with no closing notImplemented (165845169, 1385449135) fall through on a
        // mismatch until the presentYZShopDetail check fails and replies notImplemented.
        switch (method.hashCode()) {
            case -264005047:
                if (!method.equals("initYZSDK")) {
                    result.notImplemented();
                    return;
                }

                clientId = call.argument("clientId");
                String appKey = call.argument("appKey");
                String scheme = call.argument("scheme");
                // scheme is not checked and may reach init as null; a missing clientId or appKey
                // replies with error code "initYouzan" and skips init.
                if (clientId == null || appKey == null) {
                    result.error("initYouzan", "clientId or appKey is null", null);
                    return;
                }

                // 初始化有赞SDK
                app = this.context;
                if (app == null) {
                    // Throws when onAttachedToEngine has stored no context, so neither init nor a
                    // reply happens on this path.
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                }

                // The call is answered once init starts; the outcome reaches Dart later through the
                // manager's "securityCheck" call.
                YouzanManager.INSTANCE.init(app, clientId, appKey, scheme);
                result.success(null);
                return;
            case 165845169:
                if (method.equals("securityCheckYZSDK")) {
                    // SDK安全校验是否通过
                    result.success(YouzanSDK.isReady());
                    return;
                }
            case 1385449135:
                if (method.equals("getPlatformVersion")) {
                    // Replies with, for example, "Android 13", built from Build.VERSION.RELEASE.
                    result.success("Android " + Build.VERSION.RELEASE);
                    return;
                }
            case 1564129571:
                if (!method.equals("presentYZShopDetail")) {
                    result.notImplemented();
                    return;
                }

                // Null or empty arguments skip opening the page; exceptions from parsing or
                // launching are caught, logged and answered as an error.
                try {
                    // A non-Map argument makes this cast throw ClassCastException, which the catch
                    // below turns into an error reply.
                    Map params = (Map)call.arguments;
                    if (params != null && !params.isEmpty()){
                        Log.d("pushYZShopDetail", "打开首页");
                        YouzanServiceModel youzanModel = YouzanServiceModel.companion.fromMap(params);
                        // openShopDetail logs the SDK out, stores the model for later login and
                        // starts the shop activity.
                        YouzanManager.INSTANCE.openShopDetail(this.context, youzanModel);
                    }
                    result.success(null);
                    return;
                } catch (Exception exception) {
                    Log.e("pushYZShopDetail", exception.toString());
                    result.error("pushYZShopDetail", exception.toString(), null);
                    return;
                }
            case 1723475471:
                if (!method.equals("logoutYZSDK")) {
                    result.notImplemented();
                    return;
                }

                // 退出登录
                Context logoutContext = this.context;
                if (logoutContext == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                }

                // Goes through the manager to YouzanSDK.userLogout; the reply is sent right after
                // that call returns.
                YouzanManager.INSTANCE.logout(logoutContext);
                result.success(null);
                return;
            default:
                result.notImplemented();
        }

    }
}
