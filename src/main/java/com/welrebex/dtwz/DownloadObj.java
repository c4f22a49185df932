package com.welrebex.dtwz;

/**
 * One game file to download: where from (url), where to (key) and its file name.
 */
public class DownloadObj {
    private String url;
    private String key;
    private String name;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
