package com.fenterex;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Login screen base: inflates the layout named by the constructor argument into itself, then runs
 * initView and initData in that order.
 */
public abstract class BaseInflatedView extends FrameLayout {
    protected Context context;

    public BaseInflatedView(Context context, String layoutName) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(ResourceUtil.getResId(context, "layout", layoutName), this, true);
        initView(context);
        initData();
    }

    public abstract void initView(Context context);

    public abstract void initData();
}
