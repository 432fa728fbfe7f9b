/*
 * Adapts the MiCommplatform game SDK to the TPFSdk facade through one shared instance that is
 * created on first use. init must run first: it reads the app id, key and pay method from
 * TPFSdkInfo and starts the platform. Later calls reuse state kept on the instance. Role fields
 * set by submitExtraData go into pay requests, the age taken in loginCallbackEx feeds the
 * anti-addiction and real-name queries, and the pay fields plus a lock allow one pay at a time.
 * Each platform callback becomes a numeric result code passed back to TPFSdk.
 */
package com.telvonix.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.listen.TPFDefaultActivityListener;
import com.telvonix.sdk.net.login.TPFLogin;
import com.telvonix.sdk.util.TPFLog;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class XiaoMiSDK {

	private static final String TAG = "TPF_Xiaomi";

	private static XiaoMiSDK instance = null;
	private String appID;
	private String appKey;
	private int payMethod;

	/*
	 * 角色信息参数
	 */
	private String zoneName;
	private String roleId;
	private String roleName;
	private String roleLevel;
	private String vip;
	
	/*
	 * 防沉迷
	 */
	private String age;
	
	/**
	 * Set when a pay request goes out, and cleared when the platform reports back or the request
	 * throws; curTimeMillis holds the time it was set.
	 */
	private boolean bPayLock = false;
	private long curTimeMillis = 0;
	
	private String orderId;
	private int amount;
	private String productId;
	private Integer buyNum;
	private String cpExtra;

	/**
	 * These defaults stay until later calls replace them: roleId stays "0" until submitExtraData,
	 * and age stays "-1" until a verified login supplies one.
	 */
	private XiaoMiSDK() {
		orderId = "";
		amount = 0;
		cpExtra = "";
		roleId = "0";
		age = "-1";
	}

	/**
	 * The instance is created on first call; the second null check inside the lock stops two
	 * threads that both saw null from each building an instance.
	 */
	static XiaoMiSDK getInstance() {
		if (instance == null) {
			synchronized (XiaoMiSDK.class) {
				if (instance == null) {
					instance = new XiaoMiSDK();
				}
			}
		}
		return instance;
	}

	/**
	 * A payment method of 1 selects amount-based billing in pay; any other value selects product
	 * code billing.
	 */
	private void parseSDKParams(TPFSdkInfo sdkParams) {
		appID = sdkParams.getString("XiaoMi_AppID");
		appKey = sdkParams.getString("XiaoMi_AppKey");
		payMethod = sdkParams.getInt("Xiaomi_PayMethod");
	}

	void init(TPFSdkInfo info, Application app) {
		parseSDKParams(info);
		initSDK(app);
	}

	private void initSDK(Application app) {
		TPFLog.d(TAG, "appId:" + appID);
		MiAppInfo appInfo = new MiAppInfo();
		appInfo.setAppId(appID);
		appInfo.setAppKey(appKey);
		appInfo.setAppType(MiAppType.online);
		appInfo.setOrientation(ScreenOrientation.horizontal);
		// The init listener only logs and does not check the code it receives, so init reports
		// nothing back to TPFSdk.
		MiCommplatform.Init(app, appInfo, new OnInitProcessListener() {
			@Override
			public void onMiSplashEnd() {
			}

			@Override
			public void finishInitProcess(List<String> list, int code) {
				TPFLog.d(TAG, "Init success");
			}
		});
	}

	/**
	 * Always returns true; pay reads the stored role values later, and roleId also goes into the
	 * success pay callback.
	 */
	boolean submitExtraData(TPFSdkInfo param) {
		TPFLog.d(TAG, param.toString());
		this.zoneName = param.getString("ServerName");
		this.roleId = param.getString("RoleId");
		this.roleName = param.getString("RoleName");
		this.roleLevel = param.getString("RoleLevel");
		this.vip = param.getString("vip");
		return true;
	}

	boolean login() {
		// Returns true as soon as the request is sent; the outcome arrives later in
		// finishLoginProcess as onLoginResult 4 for success, or 5 for any failure or cancel.
		MiCommplatform.getInstance().miLogin(TPFSdk.getInstance().getContext(), new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int code, MiAccountInfo info) {
				TPFSdkInfo sdkLoginInfo = new TPFSdkInfo();
				switch (code) {
	                case 0://登陆成功
	                	String uid = info.getUid();
	    				String session = info.getSessionId();
	    				// Code 0 on its own is not enough: a missing session id is reported as a
	    				// failure.
	    				if (session == null) {
	    					TPFLog.e(TAG, "login fail:session is null");
	    					TPFSdk.getInstance().onLoginResult(5, "login failed", sdkLoginInfo);
	                    	break;
	    				}
	    				JSONObject detailObj = new JSONObject();
	    				try {
	    					detailObj.put("token", session);
	    					detailObj.put("ssoid", uid);
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}				
	    				sdkLoginInfo.put("SdkLoginDetail", detailObj.toString());
	    				// When TPF login is switched on ("1"), the token and uid go to channelAuth
	    				// for a server check, and the result comes back through loginCallbackEx;
	    				// otherwise success is reported at once.
	    				if ("1".equals(TPFSdk.getInstance().getTpfLogin())) {
	    					TPFLogin.getInstance().channelAuth(sdkLoginInfo.toJson());
	    				} else {
	    					TPFSdk.getInstance().onLoginResult(4, "success", sdkLoginInfo);
	    				}
	                	 break;
	                case -12:
	                	TPFSdk.getInstance().onLoginResult(5, "login cancel", sdkLoginInfo);
	                    break;
	                case -18006:
	                	TPFLog.w(TAG, "login fail:code="+code);
	                	TPFSdk.getInstance().onLoginResult(5, "login repeat", sdkLoginInfo);
	                    break;
	                case -102:
	                	TPFLog.e(TAG, "login fail:code="+code);
	                	TPFSdk.getInstance().onLoginResult(5, "login failed", sdkLoginInfo);
                    	break;
	                default:
	                	TPFLog.e(TAG, "login fail:code="+code);
						TPFSdk.getInstance().onLoginResult(5, "login error", sdkLoginInfo);
						break;
				}
			}
		});
		return true;
	}

	boolean loginCallbackEx(TPFSdkInfo param) {
		TPFLog.d(TAG, param.toJson());
		// ErrorCode 4 means the check passed; SdkExtra is JSON that carries the user's age, which
		// is stored for queryAntiAddiction and getRealNameInfo.
		int error = param.getInt("ErrorCode");
		if (error == 4) {
			String sdkExtra = param.getString("SdkExtra");
			TPFSdkInfo extra = new TPFSdkInfo(sdkExtra);
			age = extra.getString("age");
			TPFLog.d(TAG, "age="+age);
			JSONObject obj = null;
			try {
				// If building the JSON copy fails, obj stays null and is still passed on.
				obj = new JSONObject(param.toJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			TPFSdk.getInstance().onLoginResultEx(4, "success", param, obj);
		} else {
			TPFSdk.getInstance().onLoginResult(5, "verify fail", param);
		}
		return true;
	}

	
	/**
	 * Keys from the Extra JSON are merged into param without overwriting. With OrderId "A" in
	 * param and Extra {"OrderId":"B","BuyNum":2}, OrderId stays "A" and BuyNum becomes "2". A
	 * parse error is logged, and the fields below are still read.
	 */
	private void getPayParam(TPFSdkInfo param) {
		String extra = "";
		try {
			if (param.contains("Extra")) {
				extra = param.getString("Extra");
				if (extra != null && extra.length() > 0) {
					JSONObject obj = new JSONObject(extra);
					Iterator<String> it = obj.keys();
					while(it.hasNext()) {
						String key = it.next();
						if (param.contains(key)) continue;
						String value = String.valueOf(obj.get(key));
						param.put(key, value);
					}
				}
			}
			TPFLog.d(TAG, "支付参数解析："+param.toJson());
		} catch (JSONException e) {
			TPFLog.e(TAG, "Extra转JSON异常："+extra);
		}
		orderId = param.getString("OrderId");
		// Amount, ProductId and CpExtra are reset on each call, so a missing key does not carry
		// over a value from the previous order.
		amount = 0;
		if (param.contains("Amount")) {
			amount = param.getInt("Amount");
		}
		productId = "";
		if (param.contains("ProductId")) {
			productId = param.getString("ProductId");
		}
		cpExtra = "";
		if (param.contains("CpExtra")) {
			cpExtra = param.getString("CpExtra");
		}
		buyNum = param.getInt("BuyNum");
	}

	/**
	 * Only a success (10) carries the order fields. A cancel message also sets Extra to
	 * "UserCancelled", so callers can tell it apart from other failures (11).
	 */
	private void sendPayCallback(int payResult, String message) {
		TPFSdkInfo info = new TPFSdkInfo();
		if (payResult == 10) {
			info.put("OrderId", orderId);
			info.put("RoleId", roleId);
			info.put("ProductId", productId);
			info.put("Amount", String.valueOf(amount));
		}
		if ("UserCancelled".equals(message)) {
			info.put("Extra", "UserCancelled");
		}
		TPFSdk.getInstance().onPayResult(payResult, message, info);
	}

	boolean pay(TPFSdkInfo param) {
		try {
			TPFLog.d(TAG, "begin pay_v1");
			// A lock older than 3000 ms is treated as a lost pay: it is reported as failed (11)
			// and cleared, and this call then takes the lock. For example, with the lock set at
			// t=0 and a call at t=5000, callback 11 is sent and the new pay is locked at 5000.
			if (bPayLock && System.currentTimeMillis() - curTimeMillis > 3000) {
				sendPayCallback(11, "xiaomi pay:time out");
				bPayLock = false;
				curTimeMillis = 0;
			}
			// A second pay within 3000 ms of the locked one is rejected with 35 and never reaches
			// the platform.
			if (bPayLock && System.currentTimeMillis() - curTimeMillis <= 3000) {
				sendPayCallback(35, "xiaomi pay:repeat cur lock");
				return true;
			} else {
				bPayLock = true;
				curTimeMillis = System.currentTimeMillis();
			}
			getPayParam(param);
			MiBuyInfo buyInfo = new MiBuyInfo();
			buyInfo.setCpOrderId(orderId);
			if (payMethod == 1) {
				buyInfo.setCpUserInfo(cpExtra);
				// For example, an Amount of 600 gives 6.
				buyInfo.setAmount(amount / 100); //小米的计费是按照元为单位的
				Bundle bundle = new Bundle();
				bundle.putString("vip", TextUtils.isEmpty(vip) ? "" : vip);
				bundle.putString("lv", TextUtils.isEmpty(roleLevel) ? "" : roleLevel);
				bundle.putString("partyName", "");
				bundle.putString("roleName", TextUtils.isEmpty(roleName) ? "" : roleName);
				bundle.putString("roleId", TextUtils.isEmpty(roleId) ? "" : roleId);
				bundle.putString("serverName", TextUtils.isEmpty(zoneName) ? "" : zoneName);
            	buyInfo.setExtraInfo(bundle);
			} else {
				buyInfo.setProductCode(productId);
				buyInfo.setCount(buyNum);
			}
			MiCommplatform.getInstance().miUniPay(TPFSdk.getInstance().getContext(), buyInfo,
					new OnPayProcessListener() {
						@Override
						public void finishPayProcess(int code) {
							// The lock is released before the result is reported, so a new pay may
							// start from inside the result callback.
							getInstance().bPayLock = false;
							getInstance().curTimeMillis = System.currentTimeMillis();
							switch (code) {
								case 0:
									sendPayCallback(10, "xiaomi pay:MI_XIAOMI_PAYMENT_SUCCESS");
									break;
								case -18004:
									sendPayCallback(11, "UserCancelled");
									break;
								case -18003:
									sendPayCallback(11, "xiaomi pay:MI_XIAOMI_PAYMENT_ERROR_PAY_FAILURE");
									break;
								case -18006:
									sendPayCallback(35, "xiaomi pay:MI_XIAOMI_PAYMENT_ERROR_ACTION_EXECUTED");
									break;
								case -18005:
									// A repeat-payment code is reported as success (10), the same
									// as code 0.
									sendPayCallback(10, "xiaomi pay:MI_XIAOMI_PAYMENT_ERROR_PAY_REPEAT");
									break;
								default:
									sendPayCallback(11, "xiaomi pay:invalid");
									break;
							}
						}
				});
			return true;
			} catch (Exception e) {
				// Any exception before the platform call releases the lock, reports failure 11 and
				// makes pay return false.
				getInstance().bPayLock = false;
				getInstance().curTimeMillis = 0;
				sendPayCallback(11, "xiaomi pay:" + e.getMessage());
			}
		return false;
	}

	boolean exit() {
		MiCommplatform.getInstance().miAppExit(TPFSdk.getInstance().getContext(), new OnExitListner() {
			@Override
			public void onExit(int code) {
				// 10001 is the only code treated as a confirmed exit (33); any other code reports
				// cancel (34).
				if (code == 10001) {
					TPFSdk.getInstance().onExitResult(33, "success", new TPFSdkInfo());
				} else {
					TPFSdk.getInstance().onExitResult(34, "cancel", new TPFSdkInfo());
				}
			}
		});
		return true;
	}

	void initActivity(final Activity context) {
		// Replaces the TPFSdk activity listener so that the main activity's create and destroy
		// events reach the platform.
		TPFSdk.getInstance().setActivityListener(new TPFDefaultActivityListener() {
			@Override
			public void onCreate() {
				MiCommplatform.getInstance().onMainActivityCreate(context);
			}

			@Override
			public void onDestroy() {
				MiCommplatform.getInstance().onMainActivityDestory();
			}
		});
	}
	
	/**
	 * Passes the stored age, or "-1" if no verified login supplied one, to checkRealName as a JSON
	 * string under "extra"; always returns true.
	 */
	boolean queryAntiAddiction(TPFSdkInfo param) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("age", age);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.put("extra", jsonObject.toString());
		TPFLogin.getInstance().checkRealName(param);
		return true;
	}
	
	/**
	 * Returns JSON with type "1" and the stored age as its value.
	 */
	String getRealNameInfo()  {
	    TPFSdkInfo sdkInfo = new TPFSdkInfo();
	    sdkInfo.put("type", "1");
	    /*
	     * 用户年龄
	     */
	    sdkInfo.put("value", age);
	    return sdkInfo.toJson();
	  }
}
