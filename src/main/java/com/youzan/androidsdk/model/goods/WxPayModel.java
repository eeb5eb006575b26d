/*
 * Holds four JSON-mapped fields that Gson fills or writes, with plain getters and setters and a
 * toString that prints them all.
 */
package com.youzan.androidsdk.model.goods;

import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class WxPayModel {

    @SerializedName("appId")
    private String appId;
    @SerializedName("path")
    private String path;
    @SerializedName("miniprogramType")
    private String miniprogramType;
    /**
     * Stays null when the JSON omits this key, so callers of getExt must handle null.
     */
    @SerializedName("ext")
    private Map<String, String> ext;

    public String getAppId() {
        return appId;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    public String getMiniprogramType() {
        return miniprogramType;
    }

    public String getPath() {
        return path;
    }


    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }

    public void setMiniprogramType(String miniprogramType) {
        this.miniprogramType = miniprogramType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Null string fields print inside quotes, for example appId='null'.
     */
    @Override
    public String toString() {
        return "WxPayModel{" +
                "appId='" + appId + '\'' +
                ", path='" + path + '\'' +
                ", miniprogramType='" + miniprogramType + '\'' +
                ", ext=" + ext +
                '}';
    }
}
