package app.youzan;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.InputStream;
import java.util.Map;

import xs.k_2;
import xs.l;

import yo.g0;

/**
 * 对Android原生接口{@link android.webkit.WebResourceResponse 'android.webkit.WebResourceResponse'}的适配类
 */
public final class WebResourceResponseAdapter extends WebResourceResponse {

    @k_2
    public static final Companion companion = new Companion();

    @k_2
    public final android.webkit.WebResourceResponse response;

    /**
     * Every getter forwards to this platform response; the adapter holds no state of its own.
     */
    public WebResourceResponseAdapter(android.webkit.WebResourceResponse response){
        this.response = response;
    }

    @Override
    @k_2
    public InputStream getData() {
        InputStream data = response.getData();
        g0.o(data,"getData(...)");
        return data;
    }

    @Override
    @k_2
    public String getEncoding() {
        String encoding = response.getEncoding();
        g0.o(encoding,"getEncoding(...)");
        return encoding;
    }

    @Override
    @k_2
    public String getMimeType() {
        String mimeType = response.getMimeType();
        g0.o(mimeType,"getMimeType(...)");
        return mimeType;

    }

    @Override
    @k_2
    public String getReasonPhrase() {
        String reasonPhrase = response.getReasonPhrase();
        g0.o(reasonPhrase,"getReasonPhrase(...)");
        return reasonPhrase;
    }

    @Override
    @k_2
    public Map<String, String> getResponseHeaders() {
        Map<String, String> responseHeaders = response.getResponseHeaders();
        g0.o(responseHeaders,"getResponseHeaders(...)");
        return responseHeaders;
    }

    @Override
    public int getStatusCode() {
        // The status code is forwarded as is.
        return response.getStatusCode();
    }

    public static final class Companion {
        public Companion() {
        }

        @l
        public final WebResourceResponseAdapter adapt(@l android.webkit.WebResourceResponse response) {
            // Null in gives null out, so callers can pass an intercepted result straight through.
            return response != null ? new WebResourceResponseAdapter(response) : null;
        }
    }
}
