package com.fenterex.lib.model;

/**
 * Values sent with every SDK request.
 */
public class SDKCommonParams {

    public final String refer;

    public SDKCommonParams(Builder builder) {
        this.refer = builder.refer;
    }

    public static class Builder {
        public String refer;
    }
}
