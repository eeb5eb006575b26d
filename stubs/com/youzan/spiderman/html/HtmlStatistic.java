// Stand-in for the Youzan shop SDK's page cache: what is recorded of one page request.
package com.youzan.spiderman.html;

public class HtmlStatistic {
    private final String url;

    public HtmlStatistic(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
