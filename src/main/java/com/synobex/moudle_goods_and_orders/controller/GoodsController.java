/*
 * Sends the goods module's server requests: toggling a user's collection of an item, creating a
 * one-item order, and reporting a payment result. Each public method stores its callback in the
 * shared responseFromServer field, then checks the user id and the network. If both pass, it posts
 * form parameters through HttpConnectionUtils to an endpoint built from the CommonStrings
 * prefixes. Every reply arrives at the one commonHandler, which reads the field at reply time, so
 * a newer call made before an earlier reply arrives takes over that reply too.
 */
package com.synobex.moudle_goods_and_orders.controller;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.synobex.moudel_app_property.config.CommonStrings;
import com.synobex.moudel_app_property.config.MoudleBase;
import com.synobex.moudel_app_property.config.interf.ResponseFromServer;
import com.synobex.moudel_app_property.config.util.AppUtils;
import com.synobex.moudle_app_http.http.HttpConnectionUtils;
import com.synobex.moudle_app_http.http.HttpHandler;
import com.synobex.moudle_goods_and_orders.bean.Goods;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsController extends MoudleBase {
    /**
     * Assigned first in each public method, before any early return or post, because the handler
     * has no other way to reach the caller.
     */
    private ResponseFromServer responseFromServer;

    public GoodsController(Context context) {
        super(context);
    }

    /**
     * Built as a field initializer, which runs after super(context), so the context inherited from
     * MoudleBase is already set.
     */
    private Handler commonHandler = new HttpHandler(context) {
        @Override
        protected void failed(String code) {
            // The failure code is not passed on, so the caller only learns that the request
            // failed.
            responseFromServer.failer();
            responseFromServer.loadingEnd();
        }

        @Override
        protected void succeed(String result) {
            // loadingEnd runs before parsing so that it fires even when the reply is not valid
            // JSON. In that case the reply is reported through failer instead.
            responseFromServer.loadingEnd();
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Both the parsed object and the raw text are handed over, so callers can use
                // either form.
                responseFromServer.finish(jsonObject, result);
            } catch (JSONException e) {
                e.printStackTrace();
                responseFromServer.failer();
            }
        }
    };

    public void doOrCancelCollect(Goods goods, int uid, ResponseFromServer responseFromServer) {
        this.responseFromServer = responseFromServer;
        // A uid of 0 is treated as not logged in: the user sees a toast, the callback gets failer,
        // and no request is sent.
        if (uid == 0){
            Toast.makeText(context, "请先登录~", Toast.LENGTH_LONG).show();
            responseFromServer.failer();
            return;
        }
        if (isNetworkAvailable(context)) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("uid", uid + ""));
            params.add(new BasicNameValuePair("gid", goods.getId() + ""));
            params.add(new BasicNameValuePair("appName", AppUtils.getAppName(context)));
            params.add(new BasicNameValuePair("addTime", getCtime() + ""));
            String toPostUrl;
            // The item's current collect flag picks the endpoint: true posts to cancelCollect,
            // false posts to doCollect. The flag on goods itself is not changed here.
            if (goods.isCollect()){
                toPostUrl = CommonStrings.SERVER_BASE_IP + CommonStrings.TO_INDEX + CommonStrings.SERVER_ACTION + "/cancelCollect";
            }else {
                toPostUrl = CommonStrings.SERVER_BASE_IP + CommonStrings.TO_INDEX + CommonStrings.SERVER_ACTION + "/doCollect";

            }
            new HttpConnectionUtils(commonHandler).post(toPostUrl, params);
        }else {
            responseFromServer.failer();
            Toast.makeText(context, "当前无网络连接，请打开网络~", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Current time in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
     */
    private long getCtime() {
        return System.currentTimeMillis() / 1000;
    }

    public void addCommonOrderAndDetail(Goods goods, int uid, String payFor, ResponseFromServer responseFromServer){
        this.responseFromServer = responseFromServer;
        // Unlike the other two methods, this one calls loading() first, and each early exit pairs
        // it with loadingEnd.
        responseFromServer.loading();
        if (uid == 0){
            Toast.makeText(context, "登录异常，请重新登录~", Toast.LENGTH_LONG).show();
            responseFromServer.failer();
            responseFromServer.loadingEnd();
            return;
        }
        if (isNetworkAvailable(context)) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("uid", uid + ""));
            // Orders are always for a single unit, since goods_count and buyCount are both fixed
            // at 1.
            params.add(new BasicNameValuePair("goods_count", "1"));
            params.add(new BasicNameValuePair("to_object", "GoodsBuy"));
            params.add(new BasicNameValuePair("gid", goods.getId() + ""));
            params.add(new BasicNameValuePair("goodsName", goods.getTitle()));
            // The boxed price is concatenated into text: 9.9 is sent as "9.9", and an unset price
            // is sent as "null".
            params.add(new BasicNameValuePair("price", goods.getPrice() + ""));
            params.add(new BasicNameValuePair("priceType", goods.getPriceType() + ""));
            params.add(new BasicNameValuePair("priceTypeName", goods.getPriceTypeName()));
            params.add(new BasicNameValuePair("buyCount", "1"));
            params.add(new BasicNameValuePair("payFor", payFor));
            params.add(new BasicNameValuePair("appName", AppUtils.getAppName(context)));
            params.add(new BasicNameValuePair("ctime", getCtime() + ""));
            String toPostUrl = CommonStrings.SERVER_BASE_IP + CommonStrings.TO_INDEX + CommonStrings.SERVER_ACTION + "/addCommonOrderAndDetail";
            new HttpConnectionUtils(commonHandler).post(toPostUrl, params);
        }else {
            Toast.makeText(context, "当前无网络连接，请打开网络~", Toast.LENGTH_LONG).show();
            responseFromServer.failer();
            responseFromServer.loadingEnd();
        }
    }

    /**
     * Forwards the payment amount, target and order id exactly as given, without parsing or
     * checking the strings.
     */
    public void payRes(int uid, String payMoney, String payFor, String orderId, ResponseFromServer responseFromServer) {
        this.responseFromServer = responseFromServer;
        if (uid == 0){
            Toast.makeText(context, "登录异常，请重新登录~", Toast.LENGTH_LONG).show();
            responseFromServer.failer();
            return;
        }
        if (isNetworkAvailable(context)) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("uid", uid + ""));
            params.add(new BasicNameValuePair("payMoney", payMoney));
            params.add(new BasicNameValuePair("payFor", payFor));
            params.add(new BasicNameValuePair("orderId", orderId));
            String toPostUrl = CommonStrings.SERVER_BASE_IP + CommonStrings.TO_INDEX + CommonStrings.SERVER_ACTION + "/payRes";
            new HttpConnectionUtils(commonHandler).post(toPostUrl, params);
        }else {
            Toast.makeText(context, "当前无网络连接，请打开网络~", Toast.LENGTH_LONG).show();
            responseFromServer.failer();
        }
    }
}
