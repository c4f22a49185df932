package com.fenterex;

/**
 * getInstance reads without a lock. createInstance re-checks inside the lock, so only one instance
 * is built.
 */
public class LazySingleton {
    private static LazySingleton instance = null;

    private static LazySingleton createInstance() {
        synchronized (LazySingleton.class) {
            if (instance == null) {
                instance = new LazySingleton();
            }
        }

        return instance;
    }

    public static LazySingleton getInstance() {
        if (instance == null) {
            return createInstance();
        }
        return instance;
    }
}
