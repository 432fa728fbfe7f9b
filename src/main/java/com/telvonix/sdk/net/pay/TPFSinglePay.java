/*
 * Sends pre-buy, order query, order list and order confirm requests to the pay host as signed GET
 * requests, and hands each response to PayResultParse. Each public method first checks the
 * required TPFSdkInfo keys and reports -4 "params error" when one is missing. It then builds the
 * URL, appends an MD5 sign over a fixed source string, and enqueues the call on one shared OkHttp
 * client. Outcomes never come back through the return value. They arrive later as TPFSdk result
 * events, raised on OkHttp's callback thread rather than the caller's.
 */
package com.telvonix.sdk.net.pay;

import android.util.Log;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.define.TPFUrl;
import com.telvonix.sdk.module.TPFPay;
import com.telvonix.sdk.module.TPFUser;
import com.telvonix.sdk.util.OkHttpUtil;
import com.telvonix.sdk.util.TPFLog;
import com.telvonix.sdk.util.TPFMd5;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TPFSinglePay {
    /**
     * Volatile, so the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile TPFSinglePay instance = null;

    private TPFSdk tpfSdk;
    private OkHttpClient client;
    private String payHostName;
    private String ptKey;

    public static TPFSinglePay getInstance() {
        if (instance == null) {
            synchronized (TPFUser.class) {
                if (instance == null) {
                    instance = new TPFSinglePay();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the pay host and the tpf_pt_key config value once, and every later sign uses this
     * ptKey. The key must therefore be configured in the SDK before the first getInstance call.
     * One OkHttp client is built here and shared by all requests.
     */
    private TPFSinglePay() {
        this.tpfSdk = TPFSdk.getInstance();
        this.client = OkHttpUtil.getOkHttpClientBuilder().build();
        this.payHostName = TPFUrl.Host.TPF_PAY;
        this.ptKey = tpfSdk.getTpfSdkConfigParam("tpf_pt_key");
    }

    /**
     * Builds and enqueues the pre-buy request only if getPrePayParam accepted the input. It
     * returns true either way, so callers learn the outcome only from the PrePay event.
     */
    public boolean prePay(TPFSdkInfo info) {
        Request.Builder reqBuilder = new Request.Builder();
        if (getPrePayParam(info, reqBuilder)) {
            // Read before the call is queued and captured by the callback, so PayResultParse can
            // decide whether to start payment once the order exists.
            final String autoPay = info.getString("AutoPay");
            Request request = reqBuilder
                    .get()
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // A network failure reports the same code 48 as a rejected or unparsable
                    // response.
                    tpfSdk.onCommonResult(48, "prepay fail", "CommonEventKey_PrePay", null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    // Defaults to empty so a missing body still reaches the parser, which fails to
                    // parse it and reports the failure code.
                    String respString = "";

                    if (body != null) {
                        respString = body.string();
                    }

                    Log.d("TPF", "resp:" + respString);
                    PayResultParse.prePayResult(tpfSdk, respString, autoPay, response.code());
                }
            });
        }

        return true;
    }

    /**
     * Fills builder with the pre_buy_request URL and returns true. If a required key is missing,
     * it reports -4 itself and leaves builder untouched. BuyNum, Price, CpExtra, NotifyUrl and
     * RoleId are optional.
     */
    private boolean getPrePayParam(TPFSdkInfo info, Request.Builder builder) {

        if (!info.contains("ProductName") ||
                !info.contains("UserId") ||
                !info.contains("ProductId") ||
                !info.contains("ProductDesc") ||
                !info.contains("Amount")) {
            tpfSdk.onCommonResult(-4, "params error", "CommonEventKey_PrePay", new TPFSdkInfo());
            return false;
        }

        String itemId = info.getString("ProductId");
        String itemName = info.getString("ProductName");
        String totalPrice = info.getString("Amount");
        String itemCount = info.getString("BuyNum");
        // Defaults: BuyNum becomes "1" and Price becomes Amount. For example, Amount "6" with
        // neither given sends item_count 1 and item_price 6.
        if (itemCount == null) {
            itemCount = "1";
        }
        String itemPrice = info.getString("Price");
        if (itemPrice == null) {
            itemPrice = totalPrice;
        }
        // UserId is sent twice, as account and third_account, and is the account value in the
        // sign.
        String thirdAccount = info.getString("UserId");
        String cpExtra = info.getString("CpExtra");
        String notifyUrl = info.getString("NotifyUrl");
        String roleId = info.getString("RoleId");

        HttpUrl.Builder urlBuilder = HttpUrl.parse(payHostName + "/pre_buy_request").newBuilder();
        // Encoded parameters go in as given, without percent-encoding, so these SDK ids must
        // already be URL-safe. The user-supplied values that follow use addQueryParameter and are
        // encoded by OkHttp.
        urlBuilder.addEncodedQueryParameter("pk_id", tpfSdk.getPKID());
        urlBuilder.addEncodedQueryParameter("pay_id", tpfSdk.getPayID());
        urlBuilder.addEncodedQueryParameter("pf_id", tpfSdk.getPFID());
        urlBuilder.addEncodedQueryParameter("app_id", tpfSdk.getAppIDEx());
        urlBuilder.addQueryParameter("callback_url", notifyUrl);
        urlBuilder.addQueryParameter("account", thirdAccount);
        urlBuilder.addQueryParameter("third_account", thirdAccount);
        urlBuilder.addQueryParameter("item_id", itemId);
        urlBuilder.addQueryParameter("item_name", itemName);
        urlBuilder.addQueryParameter("item_count", itemCount);
        urlBuilder.addQueryParameter("item_price", itemPrice);
        urlBuilder.addQueryParameter("total_price", totalPrice);
        // sdk_type=online is added only outside single mode, and it is not part of the sign.
        if (!TPFSdk.getInstance().isSingle()) {
            urlBuilder.addEncodedQueryParameter("sdk_type", "online");
        }
        urlBuilder.addQueryParameter("cp_param", cpExtra);

        // If the pay info is not valid JSON, the exception is swallowed before roleId is added, so
        // extra is sent as {}.
        JSONObject object = new JSONObject();
        try {
            // Channels 23 and 14 carry extra pay info in the request
            if (TPFSdk.getInstance().getChannelID() == 23
                    || TPFSdk.getInstance().getChannelID() == 14) {
                object = new JSONObject(TPFPay.getInstance().getPayInfo());
            }
            // org.json drops a key whose value is null, so a missing RoleId leaves roleId out of
            // extra.
            object.put("roleId", roleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        urlBuilder.addQueryParameter("extra", object.toString());

        // Only these seven values enter the sign, in this fixed alphabetical order and with a
        // trailing &. Changing the order, a name or the separator changes the digest.
        StringBuilder signSource = new StringBuilder();
        signSource.append("account=").append(thirdAccount);
        signSource.append("&app_id=").append(tpfSdk.getAppIDEx());
        signSource.append("&item_id=").append(itemId);
        signSource.append("&pay_id=").append(tpfSdk.getPayID());
        signSource.append("&pf_id=").append(tpfSdk.getPFID());
        signSource.append("&pk_id=").append(tpfSdk.getPKID());
        signSource.append("&total_price=").append(totalPrice);
        signSource.append("&");
        urlBuilder.addEncodedQueryParameter("sign", sign(signSource.toString()));

        builder.url(urlBuilder.build());
        return true;
    }

    /**
     * Looks up one order by OrderId. Results arrive as QueryOrder events with code 49 or 50.
     */
    public boolean queryOrder(TPFSdkInfo info) {
        if (!info.contains("OrderId")) {
            tpfSdk.onCommonResult(-4, "params error", "CommonEventKey_QueryOrder", new TPFSdkInfo());
            return false;
        }
        String orderId = info.getString("OrderId");

        Request.Builder reqBuilder = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(payHostName + "/query_order").newBuilder();
        // Added without encoding, so the id is sent exactly as the caller supplied it.
        urlBuilder.addEncodedQueryParameter("order_id", orderId);

        // For order "A1", the sign source is "order_id=A1&".
        StringBuilder signSource = new StringBuilder();
        signSource.append("order_id=").append(orderId);
        signSource.append("&");
        urlBuilder.addEncodedQueryParameter("sign", sign(signSource.toString()));

        Request request = reqBuilder
                .url(urlBuilder.build())
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                tpfSdk.onCommonResult(50, "queryOrder fail", "CommonEventKey_QueryOrder", null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String respString = "";
                if (body != null) {
                    respString = body.string();
                }
                TPFLog.d("tpf", "query_order:" + respString + " code:" + response.code());
                PayResultParse.queryOrderResult(tpfSdk, respString, response.code());
            }
        });
        return true;
    }

    /**
     * Lists the account's orders from the last Time hours, sent as pre_hours, with query_status
     * fixed at 1.
     */
    public boolean queryOrderList(TPFSdkInfo info) {
        if (!info.contains("Time") || !info.contains("UserId")) {
            tpfSdk.onCommonResult(-4, "params error", "CommonEventKey_QueryOrderList", new TPFSdkInfo());
            return false;
        }
        String account = info.getString("UserId");
        String time = info.getString("Time");

        Request.Builder reqBuilder = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(payHostName + "/query_order_list").newBuilder();
        urlBuilder.addEncodedQueryParameter("account", account);
        urlBuilder.addEncodedQueryParameter("app_id", tpfSdk.getAppIDEx());
        urlBuilder.addEncodedQueryParameter("pre_hours", time);
        urlBuilder.addEncodedQueryParameter("query_status", "1");

        // This source uses its own sequence (app_id, account, pre_hours, query_status, then a
        // trailing &), not alphabetical order. The sign depends on keeping exactly this sequence.
        StringBuilder signSource = new StringBuilder();
        signSource.append("app_id=").append(tpfSdk.getAppIDEx());
        signSource.append("&account=").append(account);
        signSource.append("&pre_hours=").append(time);
        signSource.append("&query_status=1");
        signSource.append("&");
        urlBuilder.addEncodedQueryParameter("sign", sign(signSource.toString()));

        Request request = reqBuilder
                .url(urlBuilder.build())
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // List failures reuse code 50 from the single-order query; only the QueryOrderList
                // event key tells them apart.
                tpfSdk.onCommonResult(50, "queryOrder fail", "CommonEventKey_QueryOrderList", null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String respString = "";
                if (body != null) {
                    respString = body.string();
                }
                TPFLog.d("tpf", "query_order_list:" + respString);
                PayResultParse.queryOrderListResult(tpfSdk, respString, response.code());
            }
        });
        return true;
    }

    /**
     * Confirms an order by OrderId, signed the same way as queryOrder. Results come as
     * ConfirmOrder events with code 51 or 52.
     */
    public boolean confirmOrder(TPFSdkInfo info) {
        if (!info.contains("OrderId")) {
            tpfSdk.onCommonResult(-4, "params error", "CommonEventKey_ConfirmOrder", new TPFSdkInfo());
            return false;
        }
        String orderId = info.getString("OrderId");

        Request.Builder reqBuilder = new Request.Builder();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(payHostName + "/confirm_order").newBuilder();
        urlBuilder.addEncodedQueryParameter("order_id", orderId);

        StringBuilder signSource = new StringBuilder();
        signSource.append("order_id=").append(orderId);
        signSource.append("&");
        urlBuilder.addEncodedQueryParameter("sign", sign(signSource.toString()));

        Request request = reqBuilder
                .url(urlBuilder.build())
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                tpfSdk.onCommonResult(52, "confirm_order fail", "CommonEventKey_ConfirmOrder", null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String respString = "";
                if (body != null) {
                    respString = body.string();
                }
                TPFLog.d("tpf", "confirm_order:" + respString + " code:" + response.code());
                PayResultParse.confirmOrderResult(tpfSdk, respString, response.code());
            }
        });

        return true;
    }

    /**
     * Hashes the source followed by the lowercased digest of ptKey. For example,
     * sign("order_id=A1&") is crypt("order_id=A1&" + lowercase(crypt(ptKey))). The outer digest
     * keeps whatever case TPFMd5.crypt returns.
     */
    private String sign(String signSource) {
        return TPFMd5.crypt(signSource + TPFMd5.crypt(ptKey).toLowerCase());
    }
}
