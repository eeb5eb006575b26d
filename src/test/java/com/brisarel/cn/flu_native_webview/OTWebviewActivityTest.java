/*
 * Robolectric tests for OTWebviewActivity. Each test opens the activity with an intent carrying
 * the url, title, hideNav and jsName extras. It then calls the WebView's shadow clients directly:
 * the WebViewClient for page start, error and finish, and the WebChromeClient for title, progress
 * and file choosing. Afterwards it checks views, visibility and the shadow's counters. The page's
 * side of the JavaScript bridge is played by fetching the interface registered under "glucoseApp"
 * and calling postMessage. The last test checks JsMessageParser on its own, as well as through the
 * activity.
 */
package com.brisarel.cn.flu_native_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jsbridge.JsMessageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OTWebviewActivityTest {
    /**
     * Passed as the "url" extra and reused as the url of every simulated load, so getLastLoadedUrl
     * can be compared against it.
     */
    private static final String URL = "https://example.com/report";

    /**
     * setup() runs the activity through create, start and resume, so the WebView has loaded URL
     * and has its clients set before the test reads them. A hideNav of "" leaves the bar shown and
     * "1" hides it. A null title lets the page's title fill the bar.
     */
    private static OTWebviewActivity open(String title, String hideNav) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OTWebviewActivity.class)
                .putExtra("url", URL).putExtra("title", title).putExtra("hideNav", hideNav).putExtra("jsName", "glucoseApp");
        ActivityController<OTWebviewActivity> controller = Robolectric.buildActivity(OTWebviewActivity.class, intent).setup();
        return controller.get();
    }

    private static ShadowWebView web(OTWebviewActivity activity) {
        return shadowOf(activity.webView);
    }

    /** The page's side: posts a message through the bridge the activity added. */
    private static void post(OTWebviewActivity activity, String message) {
        ((OTWebviewActivity.JsBridge) web(activity).getJavascriptInterface("glucoseApp")).postMessage(message);
        // The main looper is idled so that any work the bridge posts there runs before the caller
        // asserts on the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays one page load in the order the activity sees it: started, then an optional connection
     * error, then finished. The error view and nav bar are judged against that order.
     */
    private static void load(OTWebviewActivity activity, boolean failing) {
        WebViewClient client = web(activity).getWebViewClient();
        client.onPageStarted(activity.webView, URL, null);
        if (failing) {
            client.onReceivedError(activity.webView, WebViewClient.ERROR_CONNECT, "refused", URL);
        }
        client.onPageFinished(activity.webView, URL);
    }

    @Test
    public void thePageLoadsUnderTheAppsUserAgent() {
        OTWebviewActivity activity = open("Report", "");
        assertEquals(URL, web(activity).getLastLoadedUrl());
        // The app marker is appended to the user agent rather than replacing it, so only the
        // suffix is checked.
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" brisarel"));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void navTitleIsTheGivenTitleElseThePages() {
        OTWebviewActivity activity = open("Report", "");
        WebChromeClient chrome = web(activity).getWebChromeClient();
        chrome.onReceivedTitle(activity.webView, "Page title");
        // The title given in the intent wins over the title the page reports.
        assertEquals("Report", ((TextView) activity.findViewById(R.id.navTitle)).getText().toString());

        // With a null title extra, the page's own title becomes the bar's text.
        activity = open(null, "");
        web(activity).getWebChromeClient().onReceivedTitle(activity.webView, "Page title");
        assertEquals("Page title", ((TextView) activity.findViewById(R.id.navTitle)).getText().toString());
    }

    @Test
    public void hideNavHidesTheBarUnlessLoadingFailed() {
        OTWebviewActivity activity = open("Report", "1");
        // hideNav "1" hides the bar at start. A failed load shows it again, and a later clean load
        // hides it once more.
        assertEquals(View.GONE, activity.findViewById(R.id.otNavView).getVisibility());
        load(activity, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.otNavView).getVisibility());
        load(activity, false);
        assertEquals(View.GONE, activity.findViewById(R.id.otNavView).getVisibility());
    }

    @Test
    public void progressShowsUntilTheEnd() {
        OTWebviewActivity activity = open("Report", "");
        WebChromeClient chrome = web(activity).getWebChromeClient();
        // At 40 the bar is visible and shows that value; at 100 it is hidden.
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    /**
     * A minimal request where only isForMainFrame varies. It is used to tell a failing
     * sub-resource from a failing page in the HTTP error checks.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(URL); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void anErrorShowsTheErrorViewAndRetryReloads() {
        OTWebviewActivity activity = open("Report", "");
        load(activity, true);
        assertEquals(View.VISIBLE, activity.loadErrorView.getVisibility());
        // Retry calls reload exactly once. The clean load that follows sets the error view to
        // INVISIBLE, not GONE, which is the value the later checks expect.
        activity.errorBtn.performClick();
        assertEquals(1, web(activity).getReloadInvocations());
        load(activity, false);
        assertEquals(View.INVISIBLE, activity.loadErrorView.getVisibility());

        // An image that fails leaves the page showing; the page itself failing does not.
        WebViewClient client = web(activity).getWebViewClient();
        client.onPageStarted(activity.webView, URL, null);
        // A null response is enough here, because only whether the request is for the main frame
        // decides the outcome.
        client.onReceivedHttpError(activity.webView, request(false), null);
        client.onPageFinished(activity.webView, URL);
        assertEquals(View.INVISIBLE, activity.loadErrorView.getVisibility());
        client.onPageStarted(activity.webView, URL, null);
        client.onReceivedHttpError(activity.webView, request(true), null);
        client.onPageFinished(activity.webView, URL);
        assertEquals(View.VISIBLE, activity.loadErrorView.getVisibility());

        client.onPageStarted(activity.webView, URL, null);
        // No error callback fires in this load. The error view is still expected to be visible
        // when the page's title reads "502 Server Error".
        web(activity).getWebChromeClient().onReceivedTitle(activity.webView, "502 Server Error");
        client.onPageFinished(activity.webView, URL);
        assertEquals(View.VISIBLE, activity.loadErrorView.getVisibility());
    }

    @Test
    public void backGoesBackInThePageElseCloses() {
        OTWebviewActivity activity = open("Report", "");
        // While the WebView can go back, back calls goBack once and the activity stays open. Once
        // it cannot, the nav bar's back button finishes the activity.
        web(activity).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web(activity).setCanGoBack(false);
        activity.findViewById(R.id.navBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHookAsksThePageBeforeClosing() {
        OTWebviewActivity activity = open("Report", "");
        // With need "1" the hook is set, so back runs beforePageClose in the page instead of
        // finishing. Sending need "0" clears the hook, and back then closes the activity.
        post(activity, "{\"methodName\":\"setPageWillPopHook\",\"params\":{\"need\":\"1\"}}");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("javascript:beforePageClose()", web(activity).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());

        post(activity, "{\"methodName\":\"setPageWillPopHook\",\"params\":{\"need\":\"0\"}}");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closePageMessageCloses() {
        OTWebviewActivity activity = open("Report", "");
        post(activity, "{\"methodName\":\"closePage\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserPicksTheAcceptedTypeAndHandsTheFileToThePage() {
        OTWebviewActivity activity = open("Report", "");
        // A one-slot holder lets the lambda callback store the array it is handed.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> chosen[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        assertTrue(web(activity).getWebChromeClient().onShowFileChooser(activity.webView, page, params));
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A RESULT_OK result whose data is a single content uri reaches the page's callback as a
        // one-element array.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen[0][0]);

        // A chooser without params is answered at once, with no file.
        boolean[] answered = {false};
        // Null params still return true, and the callback is called with null at once.
        assertTrue(web(activity).getWebChromeClient().onShowFileChooser(activity.webView, uris -> answered[0] = uris == null, null));
        assertTrue(answered[0]);
    }

    @Test
    public void messagesParseAndBadJsonHasNoMethod() {
        // need is the number 1 in the JSON, yet getString returns "1". A key that is missing
        // returns null.
        JsMessageParser.JsMessage message = JsMessageParser.INSTANCE.parse("{\"methodName\":\"setPageWillPopHook\",\"params\":{\"need\":1}}");
        assertEquals("setPageWillPopHook", message.methodName());
        assertEquals("1", message.params().getString("need"));
        assertNull(message.params().getString("other"));

        // Input that is not JSON yields a message with a null methodName and null params instead
        // of an exception.
        JsMessageParser.JsMessage bad = JsMessageParser.INSTANCE.parse("closePage");
        assertNull(bad.methodName());
        assertNull(bad.params());

        OTWebviewActivity activity = open("Report", "");
        // Neither bad JSON nor a hook message without params may close the activity or throw out
        // of postMessage.
        post(activity, "not json");
        post(activity, "{\"methodName\":\"setPageWillPopHook\"}");
        assertFalse(activity.isFinishing());
    }
}
