package com.welrebex.dtwz;

/**
 * One entry of version.json: the file name and its version value.
 */
public class versionObj {
    private String name;
    private String key;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
