/*
 * Wraps a platform android.webkit.WebResourceResponse in the imported WebResourceResponse type by
 * overriding each getter to read from the wrapped response. Companion.adapt is the null-tolerant
 * entry point: it maps null to null and anything else to a new adapter.
 */
package app.youzan;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.InputStream;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * 对Android原生接口{@link android.webkit.WebResourceResponse 'android.webkit.WebResourceResponse'}的适配类
 */
public final class WebResourceResponseAdapter extends WebResourceResponse {

    @NotNull
    public static final Companion companion = new Companion();

    @NotNull
    public final android.webkit.WebResourceResponse response;

    /**
     * The base is built with no arguments, so the overridden getters below supply the values
     * callers read.
     */
    public WebResourceResponseAdapter(android.webkit.WebResourceResponse response){
        this.response = response;
    }

    @Override
    @NotNull
    public InputStream getData() {
        // Each object getter passes the wrapped value through checkNotNullExpressionValue, so a
        // null from the platform response throws NullPointerException here instead of reaching
        // callers.
        InputStream data = response.getData();
        Intrinsics.checkNotNullExpressionValue(data,"getData(...)");
        return data;
    }

    @Override
    @NotNull
    public String getEncoding() {
        String encoding = response.getEncoding();
        Intrinsics.checkNotNullExpressionValue(encoding,"getEncoding(...)");
        return encoding;
    }

    @Override
    @NotNull
    public String getMimeType() {
        String mimeType = response.getMimeType();
        Intrinsics.checkNotNullExpressionValue(mimeType,"getMimeType(...)");
        return mimeType;

    }

    @Override
    @NotNull
    public String getReasonPhrase() {
        String reasonPhrase = response.getReasonPhrase();
        Intrinsics.checkNotNullExpressionValue(reasonPhrase,"getReasonPhrase(...)");
        return reasonPhrase;
    }

    @Override
    @NotNull
    public Map<String, String> getResponseHeaders() {
        Map<String, String> responseHeaders = response.getResponseHeaders();
        Intrinsics.checkNotNullExpressionValue(responseHeaders,"getResponseHeaders(...)");
        return responseHeaders;
    }

    @Override
    public int getStatusCode() {
        // An int needs no null check and is forwarded directly.
        return response.getStatusCode();
    }

    public static final class Companion {
        public Companion() {
        }

        @Nullable
        public final WebResourceResponseAdapter adapt(@Nullable android.webkit.WebResourceResponse response) {
            // adapt(null) returns null, while each non-null response gets a new wrapper on every
            // call.
            return response != null ? new WebResourceResponseAdapter(response) : null;
        }
    }
}
