package com.fenterex;

import android.content.Context;

import com.fenterex.lib.model.order.LSOrder;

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

    /**
     * Sends the order to the server; OrderResultCallback handles the answer.
     */
    public void createOrder(Context ctx, LSOrder order) {
        LoginApi.createOrder(ctx, order, new OrderResultCallback(this, ctx, order));
    }
}
