// Stand-in for the Youzan shop SDK's page cache. Nothing fills it here, so every page is fetched
// from the network: interceptHtml answers null.
package com.youzan.spiderman.cache;

import android.content.Context;

import com.youzan.spiderman.html.HtmlResponse;
import com.youzan.spiderman.html.HtmlStatistic;

public final class SpiderMan {
    private static final SpiderMan INSTANCE = new SpiderMan();

    public static SpiderMan getInstance() {
        return INSTANCE;
    }

    public HtmlResponse interceptHtml(Context context, String url, HtmlStatistic statistic) {
        return null;
    }
}
