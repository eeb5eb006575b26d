// Stand-in for the Youzan shop SDK's page cache: a cached page.
package com.youzan.spiderman.html;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HtmlResponse {
    private final String encoding;
    private final InputStream contentStream;
    private final Map<String, List<String>> header;

    public HtmlResponse(String encoding, InputStream contentStream, Map<String, List<String>> header) {
        this.encoding = encoding;
        this.contentStream = contentStream;
        this.header = header;
    }

    public String getEncoding() {
        return encoding;
    }

    public InputStream getContentStream() {
        return contentStream;
    }

    public Map<String, List<String>> getHeader() {
        return header;
    }
}
