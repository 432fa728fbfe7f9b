/*
 * Exposes the shared XiaoMiSDK instance through the TPFUser interface: most calls forward to it,
 * and building the module hooks the activity lifecycle into the platform.
 */
package com.telvonix.sdk;

import android.app.Activity;

import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.facade.TPFDefaultUser;
import com.telvonix.sdk.module.TPFUser;
import com.telvonix.sdk.util.TPFArray;

/**
 * 小米用户模块
 */
public class XiaoMiUser extends TPFDefaultUser {

    /**
     * isSupportMethod accepts only the names in this array.
     */
    private String[] supportedMethods = new String[]{
    		TPFUser.METHOD_NAME_LOGIN,
    		TPFUser.METHOD_NAME_SUBMITEXTRADATA,
    		TPFUser.METHOD_NAME_EXIT,
    		TPFUser.METHOD_NAME_QUERYANTIADDICTION,
    		TPFUser.METHOD_NAME_REALNAME_VERIFY,
    };

    /**
     * Activity lifecycle forwarding is registered here, so the module must be built with the main
     * activity.
     */
    public XiaoMiUser(Activity context) {
        super(context);
        XiaoMiSDK.getInstance().initActivity(context);
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        return TPFArray.contain(supportedMethods, methodName);
    }

    @Override
    public boolean login() {
        return XiaoMiSDK.getInstance().login();
    }

    @Override
    public boolean submitExtraData(TPFSdkInfo info) {
        return XiaoMiSDK.getInstance().submitExtraData(info);
    }

    @Override
    public boolean loginCallbackEx(TPFSdkInfo params) {
        return XiaoMiSDK.getInstance().loginCallbackEx(params);
    }

    @Override
    public boolean exit() {
        return XiaoMiSDK.getInstance().exit();
    }

	@Override
	public boolean realNameRegister(TPFSdkInfo info) {
		// Real-name registration is not offered here: the caller is told so with code 10064, and
		// the method still returns true.
		TPFSdk.getInstance().onRealNameVerify(10064, "unable", null);
		return true;
	}

	@Override
	public boolean queryAntiAddiction(TPFSdkInfo info) {
		return XiaoMiSDK.getInstance().queryAntiAddiction(info);
	}
}
