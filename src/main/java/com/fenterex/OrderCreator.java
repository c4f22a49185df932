/*
 * Lazily created singleton whose createOrder sends the order through LoginApi, with an
 * OrderResultCallback holding this creator, the context and the order to handle the reply.
 */
package com.fenterex;

import android.content.Context;

import com.fenterex.lib.model.order.LSOrder;

public class OrderCreator {
    private static OrderCreator instance = null;

    private static OrderCreator createInstance() {
        synchronized (OrderCreator.class) {
            if (instance == null) {
                instance = new OrderCreator();
            }
        }

        return instance;
    }

    public static OrderCreator getInstance() {
        // The unlocked check avoids locking once the instance exists; createInstance checks again
        // under the class lock.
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
