/*
 * Wraps the account service's HTTP endpoints (registration, login, SMS code requests, password
 * reset, phone binding, real-name queries and a login-start tracking event) around one shared
 * OkHttp client. Every request body or query gets an MD5-style sign built from a fixed key-value
 * concatenation ending in the area or app key read from SDK config when the singleton is built.
 * All calls are asynchronous, and each callback turns the HTTP status and the JSON "meta" error
 * field into a numeric result passed to TPFSdk or TPFUser. A successful official login does not
 * report directly; it feeds its "data" object into channelAuth, and that second call produces the
 * final login result.
 */
package com.telvonix.sdk.net.login;

import android.content.pm.PackageManager;
import android.util.Log;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.define.TPFUrl;
import com.telvonix.sdk.module.TPFUser;
import com.telvonix.sdk.util.OkHttpUtil;
import com.telvonix.sdk.util.TPFDeviceEx;
import com.telvonix.sdk.util.TPFLog;
import com.telvonix.sdk.util.TPFMd5;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录注册业务类
 */
public class TPFLogin {

    /**
     * Lazily created singleton; volatile so the double-checked read in getInstance sees a fully
     * constructed object.
     */
    private static volatile TPFLogin tpfLogin = null;
    /**
     * areaId and areaKey sign and identify every official account request (register, login, codes,
     * password, bind, real name); areaKey is only appended to sign sources, never sent.
     */
    private String areaId;
    private String appId;
    /**
     * appId, channelId and appKey are used only by channelAuth and startLoginTrack, where appId
     * and channelId also go out as headers.
     */
    private String channelId;
    private String areaKey;
    private String appKey;
    /**
     * Stays empty when the package lookup fails, so clientVersion is then sent as an empty string.
     */
    private String versionName = "";
    /**
     * Static but assigned in the constructor, so it is only usable after getInstance has run once;
     * every enqueued call below shares its connection pool.
     */
    private static OkHttpClient client;

    /**
     * Reads all keys from TPFSdk once, so config and context must be ready before the first
     * getInstance call; later config changes are not picked up.
     */
    private TPFLogin() {
        client = OkHttpUtil.getOkHttpClientBuilder().build();
        TPFSdk sdk = TPFSdk.getInstance();
        this.appId = sdk.getAppIDEx();
        this.appKey = sdk.getTpfSdkConfigParam("tpf_login_app_key");
        this.areaId = sdk.getTpfSdkConfigParam("tpf_login_area_id");
        this.areaKey = sdk.getTpfSdkConfigParam("tpf_login_area_key");
        this.channelId = TPFSdk.getInstance().getChannelIDEx();
        // A NameNotFoundException is only printed, leaving versionName at its default.
        try {
            versionName = sdk.getContext().getPackageManager().getPackageInfo(sdk.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked locking: the unsynchronized first check keeps later calls lock-free, and the
     * second check inside the lock stops two threads from both constructing.
     */
    public static TPFLogin getInstance() {
        if (tpfLogin == null) {
            synchronized (TPFLog.class) {
                if (tpfLogin == null) {
                    tpfLogin = new TPFLogin();
                }
            }
        }
        return tpfLogin;
    }

    /**
     * 渠道验证
     */
    public void channelAuth(String info) {
        try {
            // info is the "data" object that login passes through; a JSONException here is caught
            // by the outer catch and no request or callback happens at all.
            JSONObject obj = new JSONObject(info);
            // Kept for the channel-2 success path, where it is returned to the caller as TokenL.
            String tokenL = obj.optString("tokenL");
            String url = TPFUrl.Host.TPF_LOGIN_AUTH + "/auth/channelAuth";
            // The whole info string is part of the sign, so it must be byte-for-byte the same
            // string sent as "extension"; e.g. appId "11", channelId "3", info "{}", appKey "K"
            // gives "appId=11channelId=3{}K".
            String signSource = "appId=" + appId + "channelId=" + channelId + info + appKey;
            String sign = TPFMd5.crypt(signSource).toLowerCase();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("extension", info);
                jsonObject.put("sign", sign);
                jsonObject.put("clientVersion", versionName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    jsonObject.toString());


            Request.Builder builder = new Request.Builder();
            // Unlike the official endpoints, this one also takes appId and channelId as headers.
            builder.url(url).post(body).addHeader("appId", appId).addHeader("channelId", channelId);

            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    TPFSdkInfo tpfSdkInfo = new TPFSdkInfo();
                    // Channel ID 2 reports through TPFSdk with the exception message; every other
                    // channel gets only ErrorCode "5" through TPFUser.
                    if (TPFSdk.getInstance().getChannelID() == 2) {
                        TPFSdk.getInstance().onLoginResult(5, e.getMessage(),tpfSdkInfo);
                    } else {
                        tpfSdkInfo.put("ErrorCode", String.valueOf(5));
                        TPFUser.getInstance().loginCallbackEx(tpfSdkInfo);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    TPFSdkInfo tpfSdkInfo = new TPFSdkInfo();
                    JSONObject jsonObject = new JSONObject();
                    // Starts as 5 and becomes 4 only for a 200 response whose meta errCode is 0,
                    // so a null body, another status or unparsable JSON all end as 5.
                    int resultCode = 5;
                    if (body != null) {
                        int code = response.code();
                        // string() consumes the body once, which also releases the response.
                        String msg = body.string();
                        // the response carries the login token, so only the status is logged
                        Log.d("TPF", "code:" + code);
                        if (code == 200) {
                            try {
                                JSONObject resObj = new JSONObject(msg);
                                JSONObject metaObj = resObj.optJSONObject("meta");
                                // This endpoint's meta field is read as "errCode", not the
                                // "errorCode" key the other handlers read; a missing key gives
                                // optInt's 0.
                                if (metaObj.optInt("errCode") == 0) {
                                    resultCode = 4;
                                    JSONObject dataObj = resObj.optJSONObject("data");
                                    String extension = dataObj.optString("extension");
                                    String id = dataObj.optString("id");
                                    String channelId = dataObj.optString("channelId");
                                    String token = dataObj.optString("token");
                                    // The user fields land in different places per channel: in
                                    // tpfSdkInfo for most channels, or in the separate JSON object
                                    // handed to onLoginResultEx for channel 2, which also adds
                                    // tokenL from the request.
                                    if (TPFSdk.getInstance().getChannelID() != 2) {
                                        tpfSdkInfo.put("SdkExtra", extension);
                                        tpfSdkInfo.put("UserId", id);
                                        tpfSdkInfo.put("ChannelId", channelId);
                                        tpfSdkInfo.put("Token", token);
                                    } else {
                                        jsonObject.put("UserId", id);
                                        jsonObject.put("ChannelId", channelId);
                                        jsonObject.put("Token", token);
                                        jsonObject.put("TokenL", tokenL);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // ErrorCode is always written, whichever branch ran, so receivers can read the
                    // outcome from tpfSdkInfo alone.
                    tpfSdkInfo.put("ErrorCode", String.valueOf(resultCode));
                    if (TPFSdk.getInstance().getChannelID() == 2) {
                        TPFSdk.getInstance().onLoginResultEx(resultCode, "",tpfSdkInfo,jsonObject);
                    } else {
                        TPFUser.getInstance().loginCallbackEx(tpfSdkInfo);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The "type" key picks both endpoint and body: 1 (phone) and 3 (guest) build a signed JSON
     * body, while 0 and 2 post an empty string body.
     */
    public void register(final TPFSdkInfo tpfSdkInfo) {
        String url = "";
        String body = "";
        // type is effectively final, so the anonymous callback can read it later to choose the
        // account type.
        int type = tpfSdkInfo.getInt("type");
        switch (type) {
            case 0:
                url = TPFUrl.Host.TPF_LOGIN + "/official/register/register";
                break;
            case 1:
                url = TPFUrl.Host.TPF_LOGIN + "/official/register/phone";
                body = getPhoneRegisterBody(tpfSdkInfo);
                break;
            case 2:
                url = TPFUrl.Host.TPF_LOGIN + "/official/register/email";
                break;
            case 3:
                url = TPFUrl.Host.TPF_LOGIN + "/official/register/tourist";
                body = getGuestRegisterBody(tpfSdkInfo);
                break;
            default:
                break;
        }
        // Built even when body is empty, so types 0 and 2 post a zero-length JSON-typed request.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                body);
        Request.Builder requestBuilder = new Request.Builder();
        Request request = requestBuilder.url(url).post(requestBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("tpf", e.getMessage());
                TPFSdk.getInstance().onRegisterResult(10011, e.getMessage(),new TPFSdkInfo());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    TPFSdkInfo tpfInfo = new TPFSdkInfo();
                    ResponseBody body = response.body();
                    // A non-200 status or a missing body reports failure with a generic message
                    // before any parsing.
                    if (response.code() != 200 || body == null) {
                        TPFSdk.getInstance().onRegisterResult(10011, "unknown error",tpfInfo);
                        return;
                    }
                    String res = body.string();
                    Log.d("tpf", "register:" + res);
                    JSONObject object = new JSONObject(res);
                    // optJSONObject returns null when "meta" is absent, so the getInt call throws
                    // a NullPointerException that the catch below turns into failure code 10011.
                    int errorCode = object.optJSONObject("meta").getInt("errorCode");
                    if (errorCode == 0) {
                        // guest registrations are reported as account type "0"
                        String accountType = "1";
                        if (type == 3) {
                            accountType = "0";
                        }
                        // data must hold both "account" and "id"; if either is missing, getString
                        // throws and the catch reports failure.
                        String account = object.optJSONObject("data").getString("account");
                        String id = object.optJSONObject("data").getString("id");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Account", account);
                        jsonObject.put("AccountType", accountType);
                        jsonObject.put("UserId", id);
                        // Success goes through the Ex variant with the account JSON, while every
                        // failure path uses onRegisterResult with only a message.
                        TPFSdk.getInstance().onRegisterResultEx(10010, "success",tpfInfo,jsonObject);
                    } else {
                        TPFSdk.getInstance().onRegisterResult(10011, res,tpfInfo);
                    }
                } catch (JSONException | NullPointerException e) {
                    // an answer without meta or data ends as a failed registration too
                    e.printStackTrace();
                    TPFSdk.getInstance().onRegisterResult(10011, "unknown error", new TPFSdkInfo());
                }
            }
        });
    }

    /**
     * The guest account is the device UID joined directly to the package name, so the same device
     * and app always produce the same guest account.
     */
    private String getGuestRegisterBody(TPFSdkInfo sdkInfo) {
        String account = TPFDeviceEx.tpfUID + TPFSdk.getInstance().getContext().getPackageName();
        // The literal "saccount=" follows areaId with nothing between them; e.g. areaId "9",
        // account "ucom.x", areaKey "K" gives "areaId=9saccount=ucom.xK".
        String signSource = "areaId=" + areaId + "saccount=" + account + areaKey;
        JSONObject object = new JSONObject();
        try {
            object.put("areaId", areaId);
            object.put("sign", TPFMd5.crypt(signSource));
            object.put("phone", TPFDeviceEx.tpfUID);
            object.put("account", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }


    /**
     * The sign covers only areaId and phoneNum; the code, password and device UID go out unsigned.
     */
    private String getPhoneRegisterBody(TPFSdkInfo sdkInfo) {
        String phone = sdkInfo.getString("phoneNum");
        String msgCode = sdkInfo.getString("msgCode");
        String pwd = sdkInfo.getString("password");
        String signSource = "areaId=" + areaId + "sphoneNum=" + phone + areaKey;
        JSONObject object = new JSONObject();
        try {
            object.put("areaId", areaId);
            object.put("sign", TPFMd5.crypt(signSource));
            object.put("phoneNum", phone);
            object.put("phone", TPFDeviceEx.tpfUID);
            object.put("msgCode", msgCode);
            // The password key is left out entirely when absent, not sent as null.
            if (pwd != null) {
                object.put("password", pwd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * 登录
     */
    public void login(final TPFSdkInfo tpfSdkInfo) {
        // Login posts to the official endpoint; its success only yields data for channelAuth, not
        // a final result.
        String url = TPFUrl.Host.TPF_LOGIN + "/official/authentication/login";
        JSONObject jsonObject = new JSONObject();
        String account = tpfSdkInfo.getString("account");
        String accountType = tpfSdkInfo.getString("accountType");
        String password = tpfSdkInfo.getString("password");
        int type = tpfSdkInfo.getInt("type");
        int checkType = tpfSdkInfo.getInt("checkType");
        // Values are joined with no separators; e.g. areaId "9", account "a", password "p",
        // areaKey "K" gives "areaId=9account=apassword=pK", which TPFMd5.crypt hashes without
        // lowercasing.
        String signSource = "areaId=" + areaId + "account=" + account + "password=" + password + areaKey;
        try {
            jsonObject.put("areaId", areaId);
            jsonObject.put("account", account);
            jsonObject.put("accountType", accountType);
            jsonObject.put("password", password);
            jsonObject.put("type", type);
            jsonObject.put("checkType", checkType);
            jsonObject.put("imei", TPFDeviceEx.tpfUID);
            jsonObject.put("sign", TPFMd5.crypt(signSource));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        Request.Builder requestBuilder = new Request.Builder();
        Request request = requestBuilder.url(url).post(requestBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("tpf", e.getMessage());
                TPFSdk.getInstance().onLoginResult(5, e.getMessage(), new TPFSdkInfo());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                TPFSdkInfo tpfSdkInfo = new TPFSdkInfo();
                ResponseBody body = response.body();
                // Transport and HTTP failures report code 5 straight through TPFSdk, skipping
                // channelAuth.
                if (response.code() != 200 || body == null) {
                    TPFSdk.getInstance().onLoginResult(5, "unknown error",tpfSdkInfo);
                    return;
                }
                // Starts as -1 so a body that fails to parse or has no meta lands in the failure
                // branch with the raw response text.
                int errorCode = -1;
                String res = body.string();
                // the response carries the login token, so only the status is logged
                Log.d("tpf", "login:" + response.code());
                JSONObject object = new JSONObject();
                try {
                    object = new JSONObject(res);
                    errorCode = object.optJSONObject("meta").getInt("errorCode");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                if (errorCode == 0) {
                    JSONObject dataObj = object.optJSONObject("data");
                    // Chains into channelAuth with the server's data object serialized back to a
                    // string; that call's callbacks deliver the login result, so one successful
                    // login makes two HTTP requests.
                    channelAuth(dataObj.toString());
                } else {
                    TPFSdk.getInstance().onLoginResult(5, res,tpfSdkInfo);
                }
            }
        });
    }

    /**
     * 手机验证码请求
     */
    public void verifyCode(TPFSdkInfo tpfSdkInfo) {
        Log.d("TPF", "verifyCode:" + tpfSdkInfo.toJson());
        String url = "";
        // type picks the path: 0 login, 1 register, 2 bind, 3 change, 4 forget password; other
        // values leave the URL empty.
        int type = tpfSdkInfo.getInt("type");

        switch (type) {
            case 0://登录
                url = TPFUrl.Host.TPF_LOGIN + "/official/auxiliary/fetch_phone/login";
                break;
            case 1://注册
                url = TPFUrl.Host.TPF_LOGIN + "/official/auxiliary/fetch_phone/register";
                break;
            case 2://绑定
                url = TPFUrl.Host.TPF_LOGIN + "/official/auxiliary/fetch_phone/bind";
                break;
            case 3://更改
                url = TPFUrl.Host.TPF_LOGIN + "/official/auxiliary/fetch_phone/change";
                break;
            case 4://忘记密码
                url = TPFUrl.Host.TPF_LOGIN + "/official/auxiliary/fetch_phone/forget_pass";
                break;
            default:
                break;
        }

        String phone = tpfSdkInfo.getString("phoneNum");
        // Signed as "phone=" although the input key is "phoneNum"; e.g. areaId "9", phone "138",
        // areaKey "K" gives "areaId=9phone=138K".
        String signSource = "areaId=" + areaId + "phone=" + phone + areaKey;
        Request.Builder requestBuilder = new Request.Builder();
        // Unlike the other endpoints this is a GET, so areaId, phone and sign travel as
        // URL-encoded query parameters built by HttpUrl.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        urlBuilder.addQueryParameter("areaId", areaId)
                .addQueryParameter("phone", phone)
                .addQueryParameter("sign", TPFMd5.crypt(signSource));

        Request request = requestBuilder.url(urlBuilder.build()).get().build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("tpf", "verifyCode:" + e.getMessage());
                TPFSdk.getInstance().onVerifyCode(10021, e.getMessage(),new TPFSdkInfo());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (response.code() != 200 || body == null) {
                    TPFSdk.getInstance().onVerifyCode(10021, "request error",new TPFSdkInfo());
                    return;
                }
                String res = body.string();
                Log.d("tpf", "verifyCode:" + res);
                int errorCode = -1;
                try {
                    JSONObject object = new JSONObject(res);
                    errorCode = object.optJSONObject("meta").getInt("errorCode");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // Success reports 10020; every other outcome here, including unparsable bodies,
                // reports 10021 with a fixed "fail" message instead of the response text.
                if (errorCode == 0) {
                    TPFSdk.getInstance().onVerifyCode(10020, "suc",new TPFSdkInfo());
                } else {
                    TPFSdk.getInstance().onVerifyCode(10021, "fail",new TPFSdkInfo());
                }
            }
        });
    }

    /**
     * 忘记密码（即修改密码）
     */
    public void forgetPwd(TPFSdkInfo tpfSdkInfo) {
        final String url = TPFUrl.Host.TPF_LOGIN + "/official/additional/forget_pass";
        JSONObject jsonObject = new JSONObject();
        String account = tpfSdkInfo.getString("account");
        String phone = tpfSdkInfo.getString("phoneNum");
        String password = tpfSdkInfo.getString("newPassword");
        String msgCode = tpfSdkInfo.getString("msgCode");
        // The sign covers account and new password only; phone and msgCode are sent unsigned, e.g.
        // "areaId=9account=anewPassword=pK".
        String signSource = "areaId=" + areaId + "account=" + account + "newPassword=" + password + areaKey;
        try {
            jsonObject.put("areaId", areaId);
            jsonObject.put("sign", TPFMd5.crypt(signSource));
            jsonObject.put("account", account);
            jsonObject.put("phone", phone);
            jsonObject.put("newPassword", password);
            jsonObject.put("msgCode", msgCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        Request.Builder requestBuilder = new Request.Builder();
        Request request = requestBuilder.url(url).post(requestBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("tpf", e.getMessage());
                TPFSdk.getInstance().onPwdChangeResult(10041, e.getMessage(),new TPFSdkInfo());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (response.code() != 200 || body == null) {
                    TPFSdk.getInstance().onPwdChangeResult(10041, "unknown error",new TPFSdkInfo());
                    return;
                }
                String res = body.string();
                Log.d("tpf", "forgetPwd:" + res);
                int errorCode = -1;
                try {
                    JSONObject object = new JSONObject(res);
                    errorCode = object.optJSONObject("meta").getInt("errorCode");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // Success is 10040 with "suc"; a server error returns 10041 with the raw response
                // so the caller can show its message.
                if (errorCode == 0) {
                    TPFSdk.getInstance().onPwdChangeResult(10040, "suc",new TPFSdkInfo());
                } else {
                    TPFSdk.getInstance().onPwdChangeResult(10041, res,new TPFSdkInfo());
                }
            }
        });
    }

    /**
     * 绑定账号
     */
    public void bindAccount(TPFSdkInfo tpfSdkInfo) {
        // Binds a guest account to a phone number, identified by the user id and tokenL the caller
        // supplies.
        final String url = TPFUrl.Host.TPF_LOGIN + "/official/additional/binding/tourist/phone";
        JSONObject jsonObject = new JSONObject();
        String phone = tpfSdkInfo.getString("phoneNum");
        String msgCode = tpfSdkInfo.getString("msgCode");
        String tokenL = tpfSdkInfo.getString("tokenL");
        String uid = tpfSdkInfo.getString("id");
        // Only tokenL is signed, e.g. areaId "9", tokenL "t", areaKey "K" gives
        // "areaId=9tokenL=tK"; id, phone, msgCode and the device UID are sent unsigned.
        String signSource = "areaId=" + areaId + "tokenL=" + tokenL + areaKey;
        try {
            jsonObject.put("areaId", areaId);
            jsonObject.put("id", uid);
            jsonObject.put("tokenL", tokenL);
            jsonObject.put("imei", TPFDeviceEx.tpfUID);
            jsonObject.put("sign", TPFMd5.crypt(signSource));
            jsonObject.put("phone", phone);
            jsonObject.put("msgCode", msgCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        Request.Builder requestBuilder = new Request.Builder();
        Request request = requestBuilder.url(url).post(requestBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("tpf", e.getMessage());
                TPFSdk.getInstance().onBindAccountResult(10051, e.getMessage(),new TPFSdkInfo());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (response.code() != 200 || body == null) {
                    TPFSdk.getInstance().onBindAccountResult(10051, "unknown error",new TPFSdkInfo());
                    return;
                }
                String res = body.string();
                Log.d("tpf", "bindAccount:" + res);
                int errorCode = -1;
                try {
                    JSONObject object = new JSONObject(res);
                    errorCode = object.optJSONObject("meta").getInt("errorCode");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // 10050 on success, 10051 with the raw body when meta errorCode is non-zero or
                // unreadable.
                if (errorCode == 0) {
                    TPFSdk.getInstance().onBindAccountResult(10050, "suc",new TPFSdkInfo());
                } else {
                    TPFSdk.getInstance().onBindAccountResult(10051, res,new TPFSdkInfo());
                }
            }
        });
    }

    /**
     * 登录打点：上报一次登录开始，结果只记日志
     */
    public void startLoginTrack() {
        String event = "loginStart";
        // Same signing pattern as channelAuth, with the fixed event name in place of the payload
        // and the hash lowercased, e.g. "appId=11channelId=3loginStartK".
        String signSource = "appId=" + appId + "channelId=" + channelId + event + appKey;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appId", appId);
            jsonObject.put("channelId", channelId);
            jsonObject.put("event", event);
            jsonObject.put("imei", TPFDeviceEx.tpfUID);
            jsonObject.put("clientVersion", versionName);
            // Client wall-clock time in milliseconds at the moment the event is built, not when it
            // is sent.
            jsonObject.put("time", System.currentTimeMillis());
            jsonObject.put("sign", TPFMd5.crypt(signSource).toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        Request.Builder requestBuilder = new Request.Builder();
        Request request = requestBuilder.url(TPFUrl.DATA_REPORT).post(requestBody)
                .addHeader("appId", appId).addHeader("channelId", channelId).build();
        // Fire-and-forget: neither callback reports to TPFSdk, so a failed event never affects
        // login.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("tpf", "startLoginTrack:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("tpf", "startLoginTrack:" + response.code());
                // The body is never read here, so the response is closed explicitly to release the
                // connection.
                response.close();
            }
        });
    }

    /**
     * 实名查询：userId、token 来自游戏，年龄取自 extra（XiaoMiSDK 写入）
     */
    public void checkRealName(TPFSdkInfo tpfSdkInfo) {
        final String url = TPFUrl.Host.TPF_LOGIN + "/official/additional/real_name/query";
        JSONObject jsonObject = new JSONObject();
        String userId = tpfSdkInfo.getString("userId");
        String token = tpfSdkInfo.getString("token");
        // userId and token are signed in that order, e.g. "areaId=9userId=utoken=tK".
        String signSource = "areaId=" + areaId + "userId=" + userId + "token=" + token + areaKey;
        try {
            // extra must be a JSON string; if it fails to parse, the catch skips every put below
            // and an empty object "{}" is posted.
            String age = new JSONObject(tpfSdkInfo.getString("extra")).optString("age");
            jsonObject.put("areaId", areaId);
            jsonObject.put("userId", userId);
            jsonObject.put("token", token);
            jsonObject.put("age", age);
            jsonObject.put("sign", TPFMd5.crypt(signSource));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        Request.Builder requestBuilder = new Request.Builder();
        Request request = requestBuilder.url(url).post(requestBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("tpf", "checkRealName:" + e.getMessage());
                TPFSdk.getInstance().onRealNameVerify(10061, e.getMessage(), new TPFSdkInfo());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (response.code() != 200 || body == null) {
                    TPFSdk.getInstance().onRealNameVerify(10061, "unknown error", new TPFSdkInfo());
                    return;
                }
                String res = body.string();
                Log.d("tpf", "checkRealName:" + res);
                int errorCode = -1;
                JSONObject object = new JSONObject();
                try {
                    object = new JSONObject(res);
                    errorCode = object.optJSONObject("meta").getInt("errorCode");
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // data is read only on errorCode 0, so the failure branch never touches it.
                if (errorCode == 0) {
                    JSONObject dataObj = object.optJSONObject("data");
                    TPFSdkInfo info = new TPFSdkInfo();
                    // realName is read as an int and sent on as a string, so a missing field
                    // becomes "0"; age stays the server's string, empty if absent.
                    info.put("RealName", String.valueOf(dataObj.optInt("realName")));
                    info.put("Age", dataObj.optString("age"));
                    TPFSdk.getInstance().onRealNameVerify(10060, "suc", info);
                } else {
                    TPFSdk.getInstance().onRealNameVerify(10061, res, new TPFSdkInfo());
                }
            }
        });
    }

}
