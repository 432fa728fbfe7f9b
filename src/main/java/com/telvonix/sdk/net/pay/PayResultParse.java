/*
 * Turns the pay server's raw HTTP responses into SDK result events. Each method parses the body as
 * JSON and treats the call as a success only when the HTTP status is 200 and retcode is 0. It then
 * reports a success or failure code through TPFSdk. A JSON parse error is logged and reported as
 * that call's failure. The order queries also copy server order fields into the key names the SDK
 * reports.
 */
package com.telvonix.sdk.net.pay;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.module.TPFPay;
import com.telvonix.sdk.util.TPFLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PayResultParse {

    /**
     * A missing retcode reads as 0 through optInt, so a 200 body without that field counts as
     * success. On success, order_id and extra are sent under Extra with code 47. When autoPay is
     * exactly "1", payment starts only after that event has fired.
     */
    static void prePayResult(TPFSdk tpfSdk, String result, String autoPay, int code) {
        try {
            JSONObject jObject = new JSONObject(result);
            int retCode = jObject.optInt("retcode");
            if (code == 200 && retCode == 0) {
                JSONObject objs = new JSONObject();
                JSONObject obj = new JSONObject();
                obj.put("OrderId", jObject.optString("order_id"));
                obj.put("Extra", jObject.optString("extra"));
                objs.put("Extra", obj);
                tpfSdk.onCommonResultEx(47, "prePay success", "CommonEventKey_PrePay", objs);
                if ("1".equals(autoPay)) {
                    // The pay request gets a TPFSdkInfo rebuilt from obj's JSON, so it carries
                    // only the OrderId and Extra keys.
                    TPFPay.getInstance().pay(new TPFSdkInfo(obj.toString()));
                }
            } else {
                tpfSdk.onCommonResult(48, "prePay fail", "CommonEventKey_PrePay", null);
            }
        } catch (JSONException e) {
            TPFLog.d("TPF", "prePay result parse error");
            e.printStackTrace();
            tpfSdk.onCommonResult(48, "prePay fail", "CommonEventKey_PrePay", null);
        }
    }

    /**
     * On success, each server order field becomes a string under an SDK key (item_name to
     * ProductName, total_price to Amount, item_count to BuyNum). It is sent with code 49 and the
     * server's msg; otherwise code 50 is sent with that msg.
     */
    static void queryOrderResult(TPFSdk tpfSdk, String result, int code) {
        try {
            JSONObject jObject = new JSONObject(result);
            int retCode = jObject.optInt("retcode");
            String msg = jObject.optString("msg");
            if (code == 200 && retCode == 0) {
                JSONObject orderObj = jObject.optJSONObject("order");
                JSONObject objs = new JSONObject();
                JSONObject obj = new JSONObject();
                obj.put("OrderId", orderObj.optString("order_id"));
                obj.put("ProductName", orderObj.optString("item_name"));
                obj.put("ProductId", orderObj.optString("item_id"));
                obj.put("Amount", orderObj.optString("total_price"));
                obj.put("Price", orderObj.optString("item_price"));
                obj.put("BuyNum", orderObj.optString("item_count"));

                // optInt yields 0 when status is absent or not numeric, so such orders report "0".
                // For a nonzero status, can_send decides: status 3 with can_send 1 gives "1", and
                // with can_send 0 or missing gives "2".
                int status = orderObj.optInt("status");
                int canSend = orderObj.optInt("can_send");
                if (status == 0) {
                    obj.put("status", "0");
                } else {
                    if (canSend == 1) {
                        obj.put("status", "1");
                    } else {
                        obj.put("status", "2");
                    }
                }

                objs.put("Extra", obj);
                tpfSdk.onCommonResultEx(49, msg, "CommonEventKey_QueryOrder", objs);
            } else {
                tpfSdk.onCommonResult(50, msg, "CommonEventKey_QueryOrder", null);
            }
        } catch (JSONException e) {
            TPFLog.d("TPF", "queryOrder result parse error");
            e.printStackTrace();
            tpfSdk.onCommonResult(50, "queryOrder fail", "CommonEventKey_QueryOrder", null);
        }
    }

    /**
     * Applies the same mapping as queryOrderResult to each element of the order array. The output
     * keeps the server's order as a JSON array under Extra, so an empty array still reports
     * success with Extra [].
     */
    static void queryOrderListResult(TPFSdk tpfSdk, String result, int code) {
        try {
            JSONObject jObject = new JSONObject(result);
            int retCode = jObject.optInt("retcode");
            String msg = jObject.optString("msg");
            if (code == 200 && retCode == 0) {
                JSONArray orderArray = jObject.optJSONArray("order");
                JSONObject objs = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < orderArray.length(); i++) {
                    JSONObject obj = new JSONObject();
                    // getJSONObject throws if an element is not an object, which sends the whole
                    // list down the failure path instead of skipping that element.
                    JSONObject orderObj = orderArray.getJSONObject(i);
                    obj.put("OrderId", orderObj.optString("order_id"));
                    obj.put("ProductName", orderObj.optString("item_name"));
                    obj.put("ProductId", orderObj.optString("item_id"));
                    obj.put("Amount", orderObj.optString("total_price"));
                    obj.put("Price", orderObj.optString("item_price"));
                    obj.put("BuyNum", orderObj.optString("item_count"));

                    int status = orderObj.optInt("status");
                    int canSend = orderObj.optInt("can_send");
                    if (status == 0) {
                        obj.put("status", "0");
                    } else {
                        if (canSend == 1) {
                            obj.put("status", "1");
                        } else {
                            obj.put("status", "2");
                        }
                    }
                    jsonArray.put(obj);
                }

                objs.put("Extra", jsonArray);
                tpfSdk.onCommonResultEx(49, msg, "CommonEventKey_QueryOrderList", objs);
            } else {
                tpfSdk.onCommonResult(50, msg, "CommonEventKey_QueryOrderList", null);
            }
        } catch (JSONException e) {
            TPFLog.d("TPF", "queryOrderList result parse error");
            e.printStackTrace();
            tpfSdk.onCommonResult(50, "queryOrder fail", "CommonEventKey_QueryOrderList", null);
        }
    }

    /**
     * Reports only an outcome, code 51 or 52 with the server's msg; no order data is passed on.
     */
    static void confirmOrderResult(TPFSdk tpfSdk, String result, int code) {
        try {
            JSONObject jObject = new JSONObject(result);
            int retCode = jObject.optInt("retcode");
            String msg = jObject.optString("msg");
            if (code == 200 && retCode == 0) {
                tpfSdk.onCommonResult(51, msg, "CommonEventKey_ConfirmOrder", null);
            } else {
                tpfSdk.onCommonResult(52, msg, "CommonEventKey_ConfirmOrder", null);
            }
        } catch (JSONException e) {
            TPFLog.d("TPF", "confirmOrder result parse error");
            e.printStackTrace();
            tpfSdk.onCommonResult(52, "confirm_order fail", "CommonEventKey_ConfirmOrder", null);
        }
    }
}
