/*
 * Handles the server's reply to an order request. On code 0 it reads the nested data JSON: the
 * trade url decides whether to open the notice activity, show one order dialog per window entry,
 * or do neither, and the order id, user id and signature are copied onto the order. Any other
 * code, or a parse failure, reports -1 to the game listener. Afterwards the SDK pay call runs on
 * every path whenever LoginState.noticeShown is false.
 */
package com.fenterex;

import android.content.Context;
import android.text.TextUtils;

import com.fenterex.lib.CoreData;
import com.fenterex.lib.ad.dmp.ActionLogImp;
import com.fenterex.lib.core.GameCore;
import com.fenterex.lib.http.Callback;
import com.fenterex.lib.model.order.LSOrder;
import com.fenterex.lib.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderResultCallback implements Callback {
    final OrderCreator creator;
    final Context context;
    final LSOrder order;

    public OrderResultCallback(OrderCreator creator, Context context, LSOrder order) {
        this.creator = creator;
        this.context = context;
        this.order = order;
    }

    @Override
    public final void callback(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("code");
        	String msg = json.getString("msg");
        	if (code == 0) {
        		// data is itself a JSON string, so it is parsed a second time.
        		JSONObject dataObj = new JSONObject(json.getString("data"));
        		if (!dataObj.isNull("trade_url")) {
        			AppConfig.tradeUrl = dataObj.optString("trade_url");
                    // An empty trade url clears noticeShown, so the SDK pay call at the end goes
                    // ahead.
                    if (AppConfig.tradeUrl.equals("")) {
                        LoginState.noticeShown = false;
                    } else if (!dataObj.isNull("window")) {
                        JSONArray array = dataObj.getJSONArray("window");
                        // An empty array or a blank first entry falls back to the notice activity;
                        // e.g. window [""] opens tradeUrl once.
                        if (array.length() <= 0 || TextUtils.isEmpty(array.getString(0))) {
                            ActivityLauncher.startNoticeActivity(context, AppConfig.tradeUrl);
                            LoginState.noticeShown = true;
                        } else {
                            // For window ["a","b"] two ORDER dialogs with indexes 0 and 1 are
                            // requested, each flagged pendingReward so that hiding it later opens
                            // the trade page; noticeShown is left unchanged here.
                            for(int i = 0; i < array.length(); ++i) {
                                NoticeDialog d = DialogManager.getInstance().showDialog(CoreData.getInstance().getContext(), DialogManager.DialogType.ORDER, i, array.getString(i));
                                if (d != null) {
                                    d.pendingReward = true;
                                }
                            }
                        }
                    } else {
                        ActivityLauncher.startNoticeActivity(context, AppConfig.tradeUrl);
                        LoginState.noticeShown = true;
                    }
        		}

                if (!dataObj.isNull("id_card")) {
                    String realName = dataObj.getString("id_card");
                    if (realName != null && !realName.equals("")) {
                        ActivityLauncher.startWebViewActivity(CoreData.getInstance().getContext(), "实名制认证", AppConfig.buildIdCardUrl(dataObj.getString("id_card")));
                    }
                }
                if (!dataObj.isNull("osn")) {
                    AppConfig.orderSn = dataObj.getString("osn");
                    order.setDosn(AppConfig.orderSn);
                }
                if (!dataObj.isNull("puid")) {
                    order.setUid(dataObj.getString("puid"));
                }
                if (!dataObj.isNull("order_sign")) {
                    order.setGamesign(dataObj.getString("order_sign"));
                }

                ActionLogImp.logCompleteOrder(context, (int)order.getDmoney());
            } else {
            	ToastUtil.toastDelayed(context, msg, 1500L);
            	CoreData.getInstance().getListener().paySuccess(-1, msg);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	CoreData.getInstance().getListener().paySuccess(-1, "Abnormal order");
        }
        // This sits after the try, so an error code or an exception still reaches pay, with the
        // raw reply, if noticeShown is false.
        if (!LoginState.noticeShown) {
            GameCore.sdkapi.pay(context, order, result);
        }
    }
}
