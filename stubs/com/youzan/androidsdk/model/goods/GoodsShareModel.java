// Stand-in for the Youzan shop SDK: a product the user shares from a shop page.
package com.youzan.androidsdk.model.goods;

import org.json.JSONObject;

public class GoodsShareModel {
    private final String title;
    private final String link;
    private final String imgUrl;
    private final String desc;

    public GoodsShareModel(JSONObject data) {
        title = data.optString("title");
        link = data.optString("link");
        imgUrl = data.optString("imgUrl");
        desc = data.optString("desc");
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", title).put("link", link).put("imgUrl", imgUrl).put("desc", desc);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
