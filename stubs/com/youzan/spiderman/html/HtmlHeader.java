// Stand-in for the Youzan shop SDK's page cache: HTTP headers in the form a web view takes.
package com.youzan.spiderman.html;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HtmlHeader {
    private HtmlHeader() {}

    /** Each header's values joined by ", ". */
    public static Map<String, String> transferHeaderMapList(Map<String, List<String>> header) {
        Map<String, String> joined = new HashMap<>();
        if (header != null) {
            header.forEach((name, values) -> joined.put(name, String.join(", ", values)));
        }
        return joined;
    }
}
