/*
 * Plugs into the default pay facade, forwarding each pay request to the XiaoMiSDK singleton and
 * returning its result.
 */
package com.telvonix.sdk;

import android.app.Activity;

import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.facade.TPFDefaultPay;
import com.telvonix.sdk.util.TPFArray;

public class XiaoMiPay extends TPFDefaultPay {
	/**
	 * isSupportMethod reports only names listed here, so only "pay" is supported.
	 */
	private String[] supportedMethods = {"pay"};
	
	public XiaoMiPay(Activity activity) {
		super(activity);
	}

	public boolean pay(TPFSdkInfo info) {
		return XiaoMiSDK.getInstance().pay(info);
	}
	
	public boolean isSupportMethod(String methodName) {
		return TPFArray.contain(this.supportedMethods, methodName);
	}
}
