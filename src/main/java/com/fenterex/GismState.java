package com.fenterex;

/**
 * Gism SDK state: whether the SDK is present and whether GismSDK.init has run.
 */
public final class GismState {
    /**
     * 判断有无Gism SDK
     */
    public boolean available;
    public boolean initialized;

    private GismState() {
        try {
            // Probes the classpath once, at singleton creation.
            Class.forName("com.gism.sdk.GismSDK");
            available = true;
        } catch (ClassNotFoundException e) {
            available = false;
        }
    }

    public static GismState getInstance() {
        return InstanceHolder.INSTANCE;
    }

    static final class InstanceHolder {
        private static final GismState INSTANCE = new GismState();
    }
}
