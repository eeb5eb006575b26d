/*
 * Exercises the shop channel flu_youzan_service end to end: Dart-side calls open YouzanActivity,
 * the shop page raises JSON events through its browser's JS bridge, and the activity answers by
 * syncing tokens, reloading, running JavaScript, starting screens or sending yzNotice messages
 * back to Dart. setUp initialises the SDK and drains the messages that init sends, so each test
 * sees only its own traffic. openShop stands in for presentYZShopDetail plus the screen it
 * launches. raise and notice then drive one event and read the last message it produced, and the
 * shared YouzanManager model holds the user that both screens read.
 */
package app.youzan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.youzan.model.YouzanNoticeModel;
import app.youzan.model.YouzanServiceModel;

import com.example.flu_youzan_service.AuthLoginActivity;
import com.example.flu_youzan_service.R;
import com.example.flu_youzan_service.YouzanActivity;
import com.example.flu_youzan_service.YouzanFragment;
import com.example.flu_youzan_service.model.OTYZNoticeType;
import com.example.glucose.MainActivity;
import com.youzan.androidsdk.YouzanSDK;
import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdkx5.YouzanBrowser;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs under Robolectric, so activities, web views and the main looper are simulated and advanced
 * by hand with idle().
 */
@RunWith(RobolectricTestRunner.class)
public class YouzanShopTest {
    private static final String CHANNEL = "flu_youzan_service";
    /**
     * The loadUrl every test user opens. Back compares against it to decide whether it leaves the
     * shop.
     */
    private static final String SHOP = "https://shop.example.com/home";
    private Application app;
    private DartExecutor dart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Building MainActivity attaches the shop plugin to its engine. The executor then stands
        // in for Dart.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        dart.invokeMethod(CHANNEL, "initYZSDK", map("clientId", "glucose-shop", "appKey", "k-2024"));
        shadowOf(Looper.getMainLooper()).idle();
        // Init posts a securityCheck message. Discarding it keeps a later takeSent, or a notice(),
        // from reading that message.
        dart.takeSent();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A fixed user with the same shop and auth URLs everywhere. isAuth chooses whether an auth
     * event signs in directly or opens the sign-in screen.
     */
    private static Map<String, Object> user(boolean isAuth) {
        return map("openUserId", "u1001", "nickName", "Lin", "gender", 1, "isAuth", isAuth, "loadUrl", SHOP,
                "authUrl", "https://example.com/auth");
    }

    /** Opens the shop the way presentYZShopDetail does, and the screen it starts. */
    private YouzanActivity openShop(boolean isAuth) {
        // The presentYZShopDetail call only starts the activity. The activity is built from that
        // intent, and the looper is idled so its first page load has run.
        assertEquals("success", dart.invokeMethod(CHANNEL, "presentYZShopDetail", user(isAuth)).kind);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(YouzanActivity.class.getName(), intent.getComponent().getClassName());
        YouzanActivity activity = Robolectric.buildActivity(YouzanActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static YouzanBrowser browser(Activity activity) {
        // The shop screen and the sign-in screen keep their browser under different ids. Any
        // activity that is not a YouzanActivity is treated as the sign-in screen.
        return (YouzanBrowser) activity.findViewById(activity instanceof YouzanActivity ? R.id.view : R.id.auth_view);
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((android.webkit.WebView) browser(activity).getView());
    }

    /** The shop page raises an event through the browser's JS bridge. */
    private static void raise(Activity activity, String json) {
        ((YouzanBrowser.Bridge) web(activity).getJavascriptInterface(YouzanBrowser.JS_BRIDGE)).postMessage(json);
        // Idling runs the handler work that the bridge posts, so the effects can be checked right
        // after raise returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<?, ?> notice() {
        shadowOf(Looper.getMainLooper()).idle();
        List<DartExecutor.Message> sent = dart.takeSent();
        // Only the last sent message is checked, and it must be a yzNotice. Earlier messages from
        // the same step are ignored.
        DartExecutor.Message last = sent.get(sent.size() - 1);
        assertEquals("yzNotice", last.method);
        return (Map<?, ?>) last.value;
    }

    @Test
    public void initChecksTheKeysAndReportsTheSecurityCheck() {
        // A call without appKey fails with the error code initYouzan.
        assertEquals("initYouzan", dart.invokeMethod(CHANNEL, "initYZSDK", map("clientId", "glucose-shop")).code);
        assertEquals("success", dart.invokeMethod(CHANNEL, "initYZSDK", map("clientId", "glucose-shop", "appKey", "k-2024", "scheme", "glucose")).kind);
        shadowOf(Looper.getMainLooper()).idle();
        // A good init sends securityCheck with state true, and securityCheckYZSDK then answers
        // true.
        DartExecutor.Message check = dart.takeSent().get(0);
        assertEquals("securityCheck", check.method);
        assertEquals(true, ((Map<?, ?>) check.value).get("state"));
        assertEquals(true, dart.invokeMethod(CHANNEL, "securityCheckYZSDK", null).value);
        assertTrue(((String) dart.invokeMethod(CHANNEL, "getPlatformVersion", null).value).startsWith("Android "));
    }

    @Test
    public void presentOpensTheShopWithItsUrlAfterEndingTheOldSession() {
        // A token synced earlier must be cleared by presenting the shop, which ends the old
        // session before loading.
        YouzanSDK.sync(app, new YouzanToken("old", "t"));
        YouzanActivity activity = openShop(true);
        assertNull(YouzanSDK.syncedToken());
        assertEquals(SHOP, web(activity).getLastLoadedUrl());
        // The user passed in is kept as the shared model that later events read.
        assertEquals("u1001", YouzanManager.INSTANCE.getYouzanModel().getOpenUserId());

        YouzanSDK.sync(app, new YouzanToken("new", "t"));
        // logoutYZSDK answers null and clears any synced token.
        assertNull(dart.invokeMethod(CHANNEL, "logoutYZSDK", null).value);
        assertNull(YouzanSDK.syncedToken());
    }

    @Test
    public void toolbarSharesClosesAndGoesBack() {
        YouzanActivity activity = openShop(true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Share sends the SHARE_NATIVE notice, with the current page URL as its info.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));
        Map<?, ?> share = notice();
        assertEquals(OTYZNoticeType.SHARE_NATIVE.ordinal(), share.get("type"));
        assertEquals(SHOP, share.get("info"));

        // Page titles reported by the chrome client are copied into the toolbar title.
        web(activity).getWebChromeClient().onReceivedTitle((android.webkit.WebView) browser(activity).getView(), "Glucose shop");
        assertEquals("Glucose shop", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        // At the shop's own page, back leaves the shop.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("exitYZShop", dart.takeSent().get(0).method);

        // Off the shop's home page, back steps the web view back once and keeps the screen. Close
        // always finishes it and sends exitYZShop.
        activity = openShop(true);
        browser(activity).loadUrl(SHOP + "/goods/7");
        web(activity).setCanGoBack(true);
        activity.findViewById(R.id.btn_back).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(1, web(activity).getGoBackInvocations());
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("exitYZShop", dart.takeSent().get(0).method);
    }

    @Test
    public void authEventSignsInSyncsAndReloads() {
        YouzanActivity activity = openShop(true);
        dart.takeSent();
        // For a signed-in user, the auth event syncs a token and reloads the page exactly once. It
        // then sends LOGIN_SUCCESS with the token's open id as info.
        raise(activity, "{\"type\":\"auth\",\"needLogin\":true}");
        YouzanToken token = YouzanSDK.syncedToken();
        assertNotNull(token);
        assertEquals(1, web(activity).getReloadInvocations());
        Map<?, ?> login = notice();
        assertEquals(OTYZNoticeType.LOGIN_SUCCESS.ordinal(), login.get("type"));
        assertEquals(token.getYzOpenId(), login.get("info"));
    }

    @Test
    public void authEventOpensTheSignInScreenWhenNotLoggedInAndItsResultReloads() {
        YouzanActivity activity = openShop(false);
        // A user who is not signed in gets the sign-in screen for a result, and the page is not
        // reloaded yet.
        raise(activity, "{\"type\":\"auth\",\"needLogin\":true}");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthLoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(0, web(activity).getReloadInvocations());

        ActivityController<AuthLoginActivity> auth = Robolectric.buildActivity(AuthLoginActivity.class, signIn.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-in screen loads authUrl. An auth event without needLogin there finishes it with
        // RESULT_OK and marks the shared model as authorised.
        assertEquals("https://example.com/auth", web(auth.get()).getLastLoadedUrl());
        raise(auth.get(), "{\"type\":\"auth\",\"needLogin\":false}");
        assertTrue(auth.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
        assertTrue(YouzanManager.INSTANCE.getYouzanModel().isAuth());

        // Only a RESULT_OK from sign-in reloads the shop page.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        assertEquals(1, web(activity).getReloadInvocations());

        // A sign-in given up leaves the shop the way back does.
        YouzanManager.INSTANCE.getYouzanModel().setAuth(false);
        raise(activity, "{\"type\":\"auth\",\"needLogin\":true}");
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountAndShareEventsNotifyDart() {
        YouzanActivity activity = openShop(true);
        // Account-cancel failure notifies Dart and keeps the shop open.
        raise(activity, "{\"type\":\"accountCancelFail\"}");
        assertEquals(OTYZNoticeType.ACCOUNT_CANCELLATION_FAILED.ordinal(), notice().get("type"));
        // The share event's data is forwarded as JSON text in the notice info.
        raise(activity, "{\"type\":\"share\",\"data\":{\"title\":\"Test strips\",\"link\":\"https://shop.example.com/goods/7\"}}");
        Map<?, ?> share = notice();
        assertEquals(OTYZNoticeType.SHARE.ordinal(), share.get("type"));
        assertTrue(((String) share.get("info")).contains("\"title\":\"Test strips\""));
        // Payment-finished and add-up events send no finishing step, and the screen stays open.
        raise(activity, "{\"type\":\"paymentFinished\",\"data\":{\"tid\":\"E1\"}}");
        raise(activity, "{\"type\":\"addUp\",\"data\":[{\"itemId\":7}]}");
        assertFalse(activity.isFinishing());
        // Account-cancel success notifies Dart and then finishes the screen.
        raise(activity, "{\"type\":\"accountCancelSuccess\"}");
        assertEquals(OTYZNoticeType.ACCOUNT_CANCELLATION_SUCCEED.ordinal(), notice().get("type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageEventsForStateCustomActionAndChooser() {
        YouzanActivity activity = openShop(true);
        // The custom event's data is itself a JSON string. Its params are shown as key:value, so
        // test 42 becomes the toast "test:42".
        raise(activity, "{\"type\":\"custom\",\"action\":\"openHome\",\"data\":\"{\\\"params\\\":{\\\"test\\\":\\\"42\\\"}}\"}");
        assertEquals("test:42", ShadowToast.getTextOfLatestToast());

        // The chooser opens ACTION_GET_CONTENT with the page's accept type. The picked URI goes
        // back to the page through yzReceiveFile as a JSON-quoted string.
        raise(activity, "{\"type\":\"chooser\",\"accept\":\"image/*\",\"requestCode\":33}");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertEquals("window.yzReceiveFile && window.yzReceiveFile(" + JSONObject.quote("content://media/7") + ")",
                web(activity).getLastEvaluatedJavascript());

        // A state event copies the browser's title into the toolbar, or an empty string when the
        // title is null.
        raise(activity, "{\"type\":\"state\"}");
        assertEquals(String.valueOf(browser(activity).getTitle() == null ? "" : browser(activity).getTitle()),
                ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void modelsReadTheCallsMapAndNoticesMapForDart() {
        // fromMap reads the avatar from the "avatart" key. A non-int gender such as "male" comes
        // out as 0, and a missing authUrl becomes "".
        YouzanServiceModel model = YouzanServiceModel.companion.fromMap(map("openUserId", "u1", "avatart", "a.png",
                "gender", "male", "isAuth", true, "loadUrl", SHOP));
        assertEquals("a.png", model.getAvatar());
        assertEquals(0, model.getGender());
        assertTrue(model.isAuth());
        assertEquals("", model.getAuthUrl());
        // toMap followed by fromMap must give back an equal model.
        assertEquals(model, YouzanServiceModel.companion.fromMap(model.toMap()));

        // A notice type code maps to the enum entry with that ordinal, so 6 is
        // ACCOUNT_CANCELLATION_SUCCEED. toMap writes the same code back, and an unknown code such
        // as 42 gives None.
        YouzanNoticeModel notice = YouzanNoticeModel.companion.fromMap(map("type", 6, "info", "x"));
        assertEquals(OTYZNoticeType.ACCOUNT_CANCELLATION_SUCCEED, notice.getType());
        assertEquals(map("type", 6, "info", "x"), notice.toMap());
        assertEquals(OTYZNoticeType.None, YouzanNoticeModel.companion.fromCode(42));
    }

    @Test
    public void aFailedLoginTellsThePageAndSendsNoNotice() {
        YouzanActivity activity = openShop(true);
        // With an empty open user id the sign-in fails. No token is synced, the page is told
        // through yzSyncNot, and Dart receives nothing.
        YouzanManager.INSTANCE.getYouzanModel().setOpenUserId("");
        dart.takeSent();
        raise(activity, "{\"type\":\"auth\",\"needLogin\":true}");
        assertNull(YouzanSDK.syncedToken());
        assertEquals("window.yzSyncNot && window.yzSyncNot()", web(activity).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dart.takeSent().isEmpty());
    }
}
